package com.albetec.app.tools;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extrait les liens (balises a avec href) d'un texte HTML.
 */
public class HtmlLinkExtrator {

	private static final Pattern TAG_A = Pattern.compile("<a\\b([^>]*)>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern HREF = Pattern.compile("href\\s*=\\s*(\"[^\"]*\"|'[^']*')", Pattern.CASE_INSENSITIVE);

	public HtmlLinkExtrator() {
	}

	/**
	 * Les liens du texte, dans l'ordre. Le lien garde ses guillemets ; le texte est celui de la
	 * balise, sans ses balises internes.
	 */
	public Vector<HtmlLink> grabHTMLLinks(String html) {
		Vector<HtmlLink> result = new Vector<HtmlLink>();
		Matcher a = TAG_A.matcher(html);
		while (a.find()) {
			Matcher href = HREF.matcher(a.group(1));
			if (href.find()) {
				HtmlLink link = new HtmlLink();
				link.link = href.group(1);
				link.linkText = a.group(2).replaceAll("<[^>]*>", "").trim();
				result.add(link);
			}
		}
		return result;
	}

	public static class HtmlLink {
		public String link;
		public String linkText;
	}
}
