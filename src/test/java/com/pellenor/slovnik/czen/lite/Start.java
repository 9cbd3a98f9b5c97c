package com.pellenor.slovnik.czen.lite;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.DictionaryServer;

/** Starts Slovnik in its host, Robolectric, with no dictionary on external storage: answers "Yes" to the
 * download prompt, takes the dictionary from the server stand-in (stubs/) and types a word, printing what
 * the screen shows. Run it with: mvn test -Dtest=Start [-Dword=...] */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		DictionaryServer server = new DictionaryServer("kočka", "cat", "pes", "dog", "slovník", "dictionary", "slovo", "word");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Slovnik slovnik = Robolectric.buildActivity(Slovnik.class).setup().get();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		server.Stop();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
			System.out.println("[" + shown.getTitle() + "] " + shown.getMessage());
		}
		TextView search = slovnik.findViewById(R.id.search);
		search.setText(System.getProperty("word", "slov"));
		shadowOf(getMainLooper()).idle();
		System.out.println("[" + search.getText() + "]\n" + ((TextView) slovnik.findViewById(R.id.translate)).getText());
	}
}
