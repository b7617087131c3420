/*
 * Checks Tools.reformatFlash with false as its second argument: each embedded player iframe
 * becomes its own app link, even with two in one paragraph, and a script tag that holds no video
 * passes through unchanged.
 */
package com.albetec.app.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ToolsTest {

	@Test(timeout = 20000)
	public void articleVideosAreLinkedOneByOneAndAnAdScriptWithoutVideoStays() {
		String video = "<iframe width=\"560\" height=\"315\" src=\"http://www.youtube.com/embed/abc\"></iframe>";
		String link = "<a href=\"vnd.youtube:abc\"><img src=\"file:///android_asset/youtube.jpg\"/></a>";
		assertEquals("<p>" + link + " puis " + link + "</p>",
				Tools.reformatFlash("<p>" + video + " puis " + video + "</p>", false));

		String ad = "<script type=\"text/javascript\" src=\"http://fr-advideum.example/vpdomain.js\"></script>";
		assertEquals("<p>Avant</p>" + ad, Tools.reformatFlash("<p>Avant</p>" + ad, false));
	}
}
