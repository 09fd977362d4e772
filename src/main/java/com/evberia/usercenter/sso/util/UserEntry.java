/*
 * Serializable bean holding one user's id, real name, status and mail as plain strings.
 */
package com.evberia.usercenter.sso.util;

import java.io.Serializable;

/**
 * 
 * 用户实体
 * 
 */
public class UserEntry implements Serializable {

	/**
	 * Kept fixed so serialized copies stay readable while the field set is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String userid;
	private String empName;
	private String userStatus;
	private String mail;

	/**
	 * Leaves all four fields null.
	 */
	public UserEntry() {
	}

	/**
	 * Sets only userid; the other fields stay null until their setters are called.
	 */
	public UserEntry(String userid) {
		this.setUserid(userid);
	}

	/**
	 * 设置用户工号
	 * 
	 * @param userid
	 */
	public void setUserid(String userid) {
		this.userid = userid;
	}

	/**
	 * 获取用户工号
	 * 
	 * @return
	 */
	public String getUserid() {
		return this.userid;
	}

	/**
	 * 设置用户真实姓名
	 * 
	 * @param empName
	 */
	public void setEmpName(String empName) {
		this.empName = empName;
	}

	/**
	 * 获取用户真实姓名
	 * 
	 * @return
	 */
	public String getEmpName() {
		return this.empName;
	}

	
	
	/**
	 * 设置用户状态
	 * 
	 * @param userStatus
	 */
	public void setUserStatus(String userStatus) {
		this.userStatus = userStatus;
	}

	/**
	 * 获取用户状态
	 * 
	 * @return
	 */
	public String getUserStatus() {
		return this.userStatus;
	}
	
	/**
	 * 设置用户邮箱地址
	 * 
	 * @param mail
	 */
	public void setMail(String mail) {
		this.mail = mail;
	}

	/**
	 * 获取用户邮箱地址
	 * 
	 * @return
	 */
	public String getMail() {
		return this.mail;
	}
}
