/*
 * Parses a JSON-like string into a tree of Json nodes and prints it back out. Each node holds both
 * a key map and an element list; isArray only picks which of them toString prints and whether
 * ItemDelete acts. The parsing constructor scans characters into words and feeds them to a
 * readType state machine. That machine moves down into new child nodes through ArrayInsert or
 * ItemSet and back up through the parent link. Every leaf value the parser stores is a String.
 */
package com.evberia.usercenter.sso.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class Json {
	
	/**
	 * data and array both exist from construction until clear(), whatever this flag says.
	 */
	private boolean isArray = false;
	private HashMap data = new HashMap();
	private List array = new ArrayList();
	/** 父级Json */
	private Json parent;

	/**
	 * Starts as an object node; the parsing constructor does not call this and relies on the field
	 * default of false instead.
	 */
	public Json() {
		ChangeToItem();
	}

	/**
	 * 通过Json字符串初始化Json
	 * 
	 * @param content
	 * @throws Exception
	 */
	public Json(String content) throws Exception{
		// The text is scanned once by index i; several branches step i back by one so the same
		// character is read again under the next state.
		int i = 0, l = content.length();

		StringBuffer v = new StringBuffer();

		// wordIsKey marks a word that is a single structural character ({ [ : , ] }) rather than
		// name or value text.
		boolean wordIsKey = false;
		Object wordTmp = null;
		int readType = 0;// 0 json始 1 数组说明符后 2 数组下一元素字符 3 键名的引号 4 键名分隔符 5 键值的引号 6键值结束后
		// side is 0 between words, 1 inside an unquoted word, or the opening quote character while
		// inside a quoted word.
		char side = 0;
		// p is the node being filled; it moves to a new child on { or [ and back through parent
		// when that child closes.
		Json p = this;
		String key = null;
		boolean isError = false;
		boolean isEnd = false;

		// Trace for {"a":1}: { selects object and state 3, "a" becomes the key, : leads to state
		// 5, 1 is read as a bare word. The } then flushes "1", which is stored under a, and is
		// re-read in state 6, where p becomes null and the parse ends.
		while (i < l) {
			char w = content.charAt(i++);

			switch (w) {
			case '{':
			case '[':
			case ':':
			case ',':
			case ']':
			case '}':
				// Outside a word this character becomes a word of its own; after a bare word it
				// first flushes that word and steps back; inside quotes it is plain text.
				if (side == 0) {
					wordTmp = w;
					wordIsKey = true;
				} else if (side == 1) {
					// 结束之前的
					wordTmp = v.toString();
					v = new StringBuffer();
					wordIsKey = false;

					side = 0;
					i--;
				} else
					v.append(w);
				break;
			// A quote closes only a word opened by the same quote character and not preceded by a
			// backslash; the backslash stays in the value, so "a\"b" is stored as a\"b.
			case '"':
			case '\'':
				if (side == 0) {
					// 引号开始
					side = w;
				} else if (side == 1) {
					// 结束之前的
					wordTmp = v.toString();
					v = new StringBuffer();
					wordIsKey = false;
					// 引号开始
					side = w;
				} else if (side == w && content.charAt(i - 2) != '\\') {
					// 引号结束
					wordTmp = v.toString();
					v = new StringBuffer();
					wordIsKey = false;

					side = 0;
				} else {
					v.append(w);
				}
				break;
			// Only the space character separates words; tabs and line breaks fall to default and
			// are read as word text.
			case ' ':
				if (side == 1) {
					// 结束之前的
					wordTmp = v.toString();
					v = new StringBuffer();
					wordIsKey = false;

					side = 0;
				}
				if (side > 1) {
					v.append(w);
				}
				break;
			default:
				if (side == 0) side = 1;
				v.append(w);
			}

			// Each finished word is handled once; wordTmp is reset first so the next character
			// starts clean.
			if (wordTmp != null) {

				String word = wordTmp.toString();

				wordTmp = null;

				switch (readType) {
				case 0:
					if (wordIsKey) {
						if (word.equals("[")) {
							ChangeToArray();
							readType = 1;
						} else if (word.equals("{")) {
							ChangeToItem();
							readType = 3;
						} else
							isError = true;
					} else
						isError = true;

					break;
				case 1:
					if (wordIsKey) {
						if (word.equals("[")) {
							// 新数组开始
							Json j = new Json();
							j.ChangeToArray();
							j.parent = p;
							p.ArrayInsert(j);
							p = j;

							readType = 1;
						} else if (word.equals("{")) {
							// 新对象开始
							Json j = new Json();
							j.parent = p;
							p.ArrayInsert(j);
							p = j;

							readType = 3;
						} else if (word.equals("]") && p.array.isEmpty()) {
							// 空数组，按元素结束后重读
							readType = 2;
							// Re-reading the ] in state 2 reuses the normal close path, so [] ends
							// with p moved back to its parent.
							i--;
						} else
							isError = true;
					} else {
						SetValue(p, word);

						readType = 2;
					}
					break;
				case 2:
					if (wordIsKey) {
						if (word.equals(",")) {
							readType = 1;
						} else if (word.equals("]")) {
							// 数组结束
							p = p.parent;
							// Closing the root leaves p null and ends the parse; under an array
							// parent the next word must be , or ], under an object parent , or }.
							if (p == null)
								isEnd = true;
							else if (p.isArray)
								readType = 2;
							else
								readType = 6;
						}
					} else {
						isError = true;
					}
					break;
				case 3:
					// 键名的引号
					if (wordIsKey && word.equals("}") && p.data.isEmpty()) {
						// 空对象，按键值结束后重读
						readType = 6;
						i--;
					} else if (wordIsKey) {
						isError = true;
					} else {
						key = word;
						readType = 4;
					}
					break;
				case 4:
					// 键名分隔符
					if (wordIsKey && word.equals(":")) {
						readType = 5;
					} else {
						isError = true;
					}
					break;
				case 5:
					if (wordIsKey) {
						if (word.equals("[")) {
							// 新数组开始
							Json j = new Json();
							j.ChangeToArray();
							j.parent = p;
							p.ItemSet(key, j);
							p = j;

							readType = 1;
						} else if (word.equals("{")) {
							// 新对象开始
							Json j = new Json();
							j.parent = p;
							p.ItemSet(key, j);
							p = j;

							readType = 3;
						} else {
							isError = true;
						}
					} else {

						SetValue(p, key, word);
						key = null;

						readType = 6;
					}
					break;
				case 6:
					// 键值结束后
					if (wordIsKey) {
						if (word.equals(",")) {
							readType = 3;
						} else if (word.equals("}")) {
							// 对象结束
							p = p.parent;
							if (p == null)
								isEnd = true;
							else if (p.isArray)
								readType = 2;
							else
								readType = 6;
						} else
							isError = true;
					} else
						isError = true;
					break;
				}

				// Any character after the root closes, even a trailing space, throws here with the
				// index, the word and the whole input; input that ends before the root closes
				// throws nothing and leaves a partial tree.
				if (isEnd && i < l || isError) {
					throw new Exception("index[" + i + "]word[" + word + "]\n" + content);
				}
			}
		}
	}
	
	
	/**
	 * The text is returned unchanged, so numbers, true, false and null stay Strings such as "12".
	 */
	private Object GetValue(String value) {
		return value;
	}

	private void SetValue(Json json, String key, String value) {
		json.ItemSet(key, GetValue(value));
	}

	private void SetValue(Json json, String value) {
		json.ArrayInsert(GetValue(value));
	}

	/**
	 * 将当前数据设置为对象结构
	 */
	public void ChangeToItem() {
		isArray = false;
	}

	/**
	 * 将当前数据设置为数组结构
	 */
	public void ChangeToArray() {
		isArray = true;
	}

	/**
	 * 判断obj中是否存在指定的数据项
	 * 
	 * @param key
	 * @return
	 */
	public boolean ItemExist(String key) {
		return data.containsKey(key);
	}

	/**
	 * 设置数据
	 * 
	 * @param key
	 * @param value
	 */
	public void ItemSet(String key, Object value) {
		data.put(key, value);
	}

	/**
	 * 获取数据
	 * 
	 * @param key
	 * @return
	 */
	public Object ItemGet(String key) {
		return data.get(key);
	}

	/**
	 * 删除数据数据项
	 * 
	 * @param key
	 */
	public void ItemDelete(String key) {
		// On an array node the key is left in data.
		if (!isArray) {
			data.remove(key);
		}
	}

	/**
	 * 获取主键列表
	 * 
	 * @return
	 */
	public String[] ItemKeys() {
		// Order follows the HashMap, not the order keys were set.
		Set<String> keySet = data.keySet();
		String[] keys = new String[keySet.size()];
		keySet.toArray(keys);
		return keys;
	}

	/**
	 * 获取数组长度
	 * 
	 * @return
	 */
	public int ArrayLength() {
		return array.size();
	}

	/**
	 * 搜索数组元素
	 * 
	 * @param item
	 * @return
	 */
	public int ArrayIndexOf(Object item) {
		return array.indexOf(item);
	}

	/**
	 * 判断数组是否包含此元素
	 * 
	 * @param item
	 * @return
	 */
	public boolean ArrayExist(Object item) {
		return ArrayIndexOf(item) >= 0;
	}

	/**
	 * 获取数组的元素
	 * 
	 * @param index
	 * @return
	 */
	public Object ArrayGet(int index) {
		return array.get(index);
	}

	/**
	 * A String leaf here throws ClassCastException.
	 */
	public Json ArrayGetJson(int index) {
		return (Json) ArrayGet(index);
	}

	/**
	 * 插入数组元素
	 * 
	 * @param item
	 */
	public void ArrayInsert(Object item) {
		array.add(item);
	}

	/**
	 * 插入数组元素
	 * 
	 * @param item
	 * @param index
	 */
	public void ArrayInsert(Object item, int index) {
		array.add(index, item);
	}

	/**
	 * 删除数组元素
	 * 
	 * @param item
	 */
	public void ArrayRemove(Object item) {
		array.remove(item);
	}

	/**
	 * 删除数组元素
	 * 
	 * @param index
	 */
	public void ArrayRemove(int index) {
		array.remove(index);
	}

	/**
	 * Treats this node as an array of object rows; a bad index throws IndexOutOfBoundsException,
	 * and a non-Json element throws ClassCastException before the null check.
	 */
	public Object TableGet(int row, String key) {
		Json json = ArrayGetJson(row);
		if (json == null)
			return null;
		return json.ItemGet(key);
	}

	public String TableGetString(int row, String key) {
		Object value = TableGet(row, key);
		if (value == null)
			return null;
		return value.toString();
	}

	public int TableGetInteger(int row, String key) throws Exception {
		Object value = TableGet(row, key);
		// A missing key gives null, whose toString fails inside the try, so it is reported as
		// value[null] with the cause attached; "12" returns 12, while "1.5" fails the same way.
		try {
			return Integer.parseInt(value.toString());
		} catch (Exception e) {
			throw new Exception("row[" + row + "]key[" + key + "]value[" + value + "]", e);
		}
	}

	public double TableGetDouble(int row, String key) throws Exception {
		Object value = TableGet(row, key);
		try {
			return Double.parseDouble(value.toString());
		} catch (Exception e) {
			throw new Exception("row[" + row + "]key[" + key + "]value[" + value + "]", e);
		}
	}

	@Override
	public String toString() {
		String rs = "";

		// Array elements print with their own toString and String elements get no quotes, so a
		// list of x and an empty object prints as [x,{}].
		if (isArray) {
			int l = array.size();
			for (int i = 0; i < l; i++) {
				rs += "," + array.get(i);
			}
			if (rs.length() > 0) rs = rs.substring(1);
			return "[" + rs + "]";
		}

		String[] keys = ItemKeys();
		int l = keys.length;

		for (int i = 0; i < l; i++) {
			Object v = ItemGet(keys[i]);
			if (v instanceof String) {
				// Backslashes are doubled before quotes are escaped, so ab"c prints as "ab\"c" and
				// a\b as "a\\b"; keys are written without escaping.
				v = "\"" + ((String) v).replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"") + "\"";
			}
			rs += ",\"" + keys[i] + "\":" + v;
		}

		if (rs.length() > 0) rs = rs.substring(1);
		return "{" + rs + "}";
	}

	/**
	 * Afterwards data and array are null, so later item or array calls on this node throw
	 * NullPointerException; child nodes are not cleared.
	 */
	public void clear() throws Exception{
		data.clear();
		data = null;
		array.clear();
		array = null;
		parent = null;
		
	}
}
