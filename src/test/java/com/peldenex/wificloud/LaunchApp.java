package com.peldenex.wificloud;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldenex.wifi.api.CardFixture;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not a test; `mvn test` skips it by its name):
 *   mvn -q test -Dtest=LaunchApp [-Dcard.image=fat32.img]
 * makes a FAT32 card image with a few files (or takes card.image), starts the stand-in card on
 * 127.0.0.1, launches the app from Splash under Robolectric as the host would (permissions
 * granted, the splash run), waits for MainMenu to show the card, prints the main screen and saves
 * target/screenshots/main_menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		String given = System.getProperty("card.image");
		File image = given != null ? new File(given) : ScreensTest.image();
		try (CardFixture fixture = new CardFixture(image)) {
			final MainMenu menu = ScreensTest.start(fixture);
			CardFixture.until(() -> menu.tvTotalCapacity.getText().length() > 0);
			StringBuilder shown = new StringBuilder("MAIN MENU: " + menu.getTitle());
			texts(menu.getWindow().getDecorView(), shown);
			System.out.println(shown);
			View root = menu.getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			File out = new File(System.getProperty("basedir", "."), "target/screenshots/main_menu.png");
			out.getParentFile().mkdirs();
			try (FileOutputStream os = new FileOutputStream(out)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
			System.out.println("SCREENSHOT " + out.getAbsolutePath());
			MainMenu.exit();
		}
	}

	private static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append(" | ").append(((TextView) v).getText());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		}
	}

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(LaunchApp.class).wasSuccessful() ? 0 : 1);
	}
}
