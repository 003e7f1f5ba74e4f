/*
 * Pins down what a script runnable returns and how a returned script object turns into a map. Each
 * case builds a runnable with RunOGScriptTask.createRunnable and calls run. Some cases then pass
 * the resulting NativeObject to JsonParserUtils.mapFromNative. The run helper passes null for
 * every argument except the script and a name, so those scripts get no this, no event and no
 * rewriting.
 */
package com.tallarix.common.oglml.ogscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.ogscript.task.RunOGScriptTask;
import com.tallarix.common.util.json.JsonParserUtils;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;

/** Rules the handlers rest on: what a script run returns, and how script objects become maps. */
public class OGScriptRulesTest {

	private static Object run(String script) {
		return RunOGScriptTask.createRunnable(null, null, script, null, "test").run();
	}

	@Test
	public void runReturnsScriptValues() {
		assertSame(Boolean.FALSE, run("1 > 2"));
		assertEquals("ab", run("'a' + 'b'"));
		assertNull(run("undefined"));
		assertEquals(new Point(1, 2), run("new java.awt.Point(1, 2)"));
		assertTrue(run("({a: 1})") instanceof NativeObject);
		// A failing script gives null; a script that does not compile gives no runnable.
		assertNull(run("nosuchname.x"));
		assertNull(RunOGScriptTask.createRunnable(null, null, "if (", null, "bad"));
		assertNull(RunOGScriptTask.createRunnable(null, null, "  ", null, "blank"));
	}

	@Test
	public void runSeesEventThisAndFixedScript() {
		// The fourth argument rewrites the script text before it runs, turning '%x%' into '!'.
		// This is "comp" from the second argument, and the empty list prints as [], so the first
		// run gives "comp" + "[]" + "!" = "comp[]!".
		ScriptRunnable r = RunOGScriptTask.createRunnable(null, "comp", "this + event + '%x%'",
				s -> s.replace("%x%", "!"), "fixed");
		r.event = new ArrayList<Object>();
		assertEquals("comp[]!", r.run());
		// A thisObj set after creation is picked up by the next run, with no new runnable needed.
		r.thisObj = "other";
		assertEquals("other[]!", r.run());
	}

	@Test
	public void mapFromNativeKeepsOrderNestingAndFunctions() {
		NativeObject no = (NativeObject) run("({z: 'last?', a: 2, sub: {x: 'y'}, f: function() {}, 5: 'n'})");
		Map<String, Object> map = JsonParserUtils.getDefault().mapFromNative(no);
		// Keys come out in the order the script wrote them, and the number key 5 comes back as the
		// string "5".
		assertEquals("[z, a, sub, f, 5]", map.keySet().toString());
		assertEquals("last?", map.get("z"));
		assertEquals("n", map.get("5"));
		assertEquals("{x=y}", map.get("sub").toString());
		assertTrue(map.get("f") instanceof Function);
	}
}
