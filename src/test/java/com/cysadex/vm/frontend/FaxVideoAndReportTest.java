package com.cysadex.vm.frontend;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.VideoView;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.vm.cache.CacheUtils;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

/** Alice opens the clinic's fax as a PDF, watches Erin's video message and reads a delivery report. */
public class FaxVideoAndReportTest extends MessageJobTestBase {
    @Test
    public void faxOpensAsPdfVideoPlaysReportShowsRecipients() throws Exception {
        openPhonePage("Voicemail");

        // The delivery report of a message Alice sent Bob.
        Device.tap(row(" delivered"));
        screen(DeliveryReportActivity.class);
        String report = shownText(view(R.id.delivery_report_success));
        assertTrue(report, report.startsWith("Delivered to: ")
                && (report.contains("Bob Baker") || report.replaceAll("[^0-9]", "").equals("2425550111")));
        Device.front().onBackPressed();
        screen(MainActivity.class);

        // Erin's video message: downloaded to the phone's storage (mounted, with room) and played.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000);
        tapIn(expand("Erin Eastwood"), R.id.start_videomail);
        VideoViewerActivity video = screen(VideoViewerActivity.class);
        File body = new File(new File(new CacheUtils(video).getExternalCacheDir(video), "video"),
                video.getIntent().getLongExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MessageId", 0) + ".mp4");
        byte[] mp4 = alice().messageBody("videomessage.mp4", "vid-0100-1");
        assertTrue(Device.waitFor(() -> body.length() == mp4.length, 20000));
        assertArrayEquals(mp4, Files.readAllBytes(body.toPath()));
        ShadowVideoView player = Shadows.shadowOf((VideoView) video.findViewById(R.id.videoView));
        assertTrue(Device.waitFor(() -> player.getCurrentVideoState() == ShadowVideoView.START
                && Uri.fromFile(body).toString().equals(player.getVideoURIString()), 10000));
        video.onBackPressed();
        screen(MainActivity.class);

        // The clinic's fax: the PDF viewer is asked to show it, and (once the download is in) it
        // shows the server's PDF, read as the viewer would.
        tapText("Faxes");
        frames(30);
        // The initials sit on the placeholder circle, as on voicemail rows.
        assertTrue(Device.waitFor(() -> ((ImageView) row("Nassau Clinic").findViewById(R.id.faxes_contact_picture)).getDrawable() != null, 10000));
        tapIn(row("Nassau Clinic"), R.id.playbutton);
        byte[] fax = alice().messageBody("fax.pdf", "fax-0100-1");
        byte[][] shown = new byte[1][];
        assertTrue(Device.waitFor(() -> {
            Intent last = Device.elsewhere().isEmpty() ? null : Device.elsewhere().get(Device.elsewhere().size() - 1);
            if (last == null || !Intent.ACTION_VIEW.equals(last.getAction()) || !"application/pdf".equals(last.getType())) {
                return false;
            }
            try (java.io.InputStream in = Device.app().getContentResolver().openInputStream(last.getData())) {
                shown[0] = in.readAllBytes();
            } catch (java.io.FileNotFoundException e) {
                return false; // not downloaded yet
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return shown[0].length == fax.length;
        }, 20000));
        assertArrayEquals(fax, shown[0]);
    }
}
