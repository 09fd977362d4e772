/*
 * Tests the Json parser: object, nested object, array and table reads, the text from toString
 * parsing back to the same content, and rejection of malformed input.
 */
package com.evberia.usercenter.sso.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class JsonTest {

	@Test
	void parsesReadsBackAndWritesText() throws Exception {
		String text = "{\"name\":\"uac sso\",\"inner\":{\"code\":\"7\"},\"list\":[\"a\",\"b\"],"
				+ "\"rows\":[{\"id\":\"1\",\"score\":\"2.5\"},{\"id\":12,\"score\":-3}]}";
		Json json = new Json(text);
		// Every check runs on the parsed object and again on a reparse of its toString output.
		for (Json read : new Json[] { json, new Json(json.toString()) }) {
			String[] keys = read.ItemKeys();
			// Sorted because ItemKeys order is not asserted.
			Arrays.sort(keys);
			assertEquals(Arrays.asList("inner", "list", "name", "rows"), Arrays.asList(keys));
			assertEquals("uac sso", read.ItemGet("name"));
			assertEquals("7", ((Json) read.ItemGet("inner")).ItemGet("code"));
			Json list = (Json) read.ItemGet("list");
			assertEquals(2, list.ArrayLength());
			assertEquals("b", list.ArrayGet(1));
			Json rows = (Json) read.ItemGet("rows");
			assertEquals("1", rows.TableGetString(0, "id"));
			// Table getters convert by type: quoted "1" reads as a string, bare 12 as an integer
			// and -3 as -3.0, while quoted "2.5" refuses an integer read.
			assertEquals(12, rows.TableGetInteger(1, "id"));
			assertEquals(-3.0, rows.TableGetDouble(1, "score"));
			assertThrows(Exception.class, () -> rows.TableGetInteger(0, "score"));
		}
		// Rejects a missing colon, then trailing text after the closing brace.
		assertThrows(Exception.class, () -> new Json("{\"a\" \"b\"}"));
		assertThrows(Exception.class, () -> new Json("{\"a\":\"b\"}}"));
	}

	@Test
	void parsesEmptyObjectsAndArrays() throws Exception {
		assertEquals(0, new Json("{}").ItemKeys().length);
		Json json = new Json("{\"a\":{},\"b\":[],\"c\":[[],{}]}");
		assertEquals(0, ((Json) json.ItemGet("a")).ItemKeys().length);
		assertEquals(0, ((Json) json.ItemGet("b")).ArrayLength());
		assertEquals(2, ((Json) json.ItemGet("c")).ArrayLength());
		assertThrows(Exception.class, () -> new Json("{\"a\":\"b\",}"));
	}
}
