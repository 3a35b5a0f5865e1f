package stubs.device;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.galrebex.ctface.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part that Robolectric lacks, done by the host before the app runs: external storage
 * mounted, the phone permissions granted, a SIM card (IMSI) and device id, and the app's scanning
 * sound playable, the media provider (MediaProvider). The face detector
 * is the shadow in this folder.
 */
public class PhoneHost {

	public static void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setSubscriberId("460001234567890");
		shadowOf(phone).setDeviceId("861234567890123");
		shadowOf(phone).setSimOperator("46000");
		// The 400 ms sound ends by one event: Robolectric's own end event, when looping, restarts the
		// playback and then schedules it again, doubling the events each loop until the looper hangs.
		ShadowMediaPlayer.MediaInfo sound = new ShadowMediaPlayer.MediaInfo(400, 0);
		sound.events.clear();
		sound.scheduleEventAtOffset(400, (player, shadow) -> {
			if (player.isLooping()) {
				int offset = ReflectionHelpers.getField(shadow, "startOffset");
				shadow.setCurrentPosition(offset - shadow.getCurrentPositionRaw());
			} else {
				shadow.doStop();
				shadow.invokeCompletionListener();
			}
		});
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.scanning), sound);
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}
}
