/*
 * Application subclass that publishes and removes a dynamic launcher shortcut with the id
 * "resume". The shortcut opens GridActivity with the "shortcut" extra "resume_alignment", which
 * GridActivity passes to resolveShortcutAction. A saved measurement miniature is used as the icon
 * when it can be read. onSceneLoaded does nothing.
 */
package com.soltador.softfoot;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

import com.soltador.common.application.TksaApplication;
import com.soltador.opengllib.spatial.Node;
import com.soltador.utilities.ImageHelper;

import java.util.Arrays;
import java.util.List;

public class SoftFootApplication extends TksaApplication
{
    @Override
    protected void onSceneLoaded(Node scene)
    {
    }

    @Override
    public void addResumeShortcut()
    {
		// ShortcutManager exists only from API 25, so this method needs a device at that level.
		ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
		// The bitmap may be null, for example when no miniature was saved; the shortcut is then
		// built without an icon.
		Bitmap bitmap = ImageHelper.readBitmap(ImageHelper.generateFullPath(SoftFootApplication.this, "measurement_miniature"));
		Intent resumeIntent = new Intent(Intent.ACTION_VIEW);
		resumeIntent.setPackage(getPackageName());
		// An explicit component makes the shortcut open GridActivity, which reads the "shortcut"
		// extra in onCreate.
		resumeIntent.setClassName(getApplicationContext().getPackageName(), GridActivity.class.getCanonicalName());
		resumeIntent.putExtra("shortcut", "resume_alignment");
		resumeIntent.addCategory("android.shortcut.conversation");

		ShortcutInfo.Builder builder = new ShortcutInfo.Builder(SoftFootApplication.this, "resume")
			.setShortLabel(getString(R.string.MenuResumeKey))
			.setLongLabel(getString(R.string.MenuResumeKey))
			.setDisabledMessage(getString(R.string.MenuDisabledResumeKey))
			.setIntent(resumeIntent);
		if (bitmap != null)
		{
			Icon icon = Icon.createWithBitmap(bitmap);
			builder.setIcon(icon);
		}
		ShortcutInfo resumeShortcut = builder.build();
		List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();

		// Update the shortcut if it already exists, otherwise add it.
		boolean shortcutExists = false;
		// Scans the dynamic shortcuts for the id "resume" to decide between updating the existing
		// entry and adding a new one.
		for (int i = 0; i < shortcuts.size(); i++)
		{
			if (shortcuts.get(i).getId().equals(resumeShortcut.getId()))
			{
				shortcutExists = true;
				break;
			}
		}
		if (shortcutExists)
		{
			shortcutManager.updateShortcuts(Arrays.asList(resumeShortcut));
		}
		else
		{
			shortcutManager.addDynamicShortcuts(Arrays.asList(resumeShortcut));
		}
    }
	
	@Override
	protected void removeResumeShortcut()
	{
		ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
		// Removes every dynamic shortcut of the app, the resume shortcut included.
		shortcutManager.removeAllDynamicShortcuts();
	}
}
