package com.albetec.app.tools;

/**
 * Classe pour gérer les animations
 */
public class AnimationUtils {

	private static boolean fin;
	private static Thread thread;

	/**
	 * Arrête l'animation en cours et interrompt son thread.
	 */
	public static void cancelFlick() {
		// The flag is set before interrupting, so a woken thread sees it.
		fin = true;
		if (thread != null)
		{
			thread.interrupt();
		}
		thread = null;
	}



}
