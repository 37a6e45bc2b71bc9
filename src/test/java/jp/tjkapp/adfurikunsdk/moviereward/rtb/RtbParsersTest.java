/*
 * Checks the RTB parsers through their companion factories. RtbMedia reads one named quality
 * object out of a JSON map. RtbExtOptOut becomes valid only once it is given a downloaded image
 * that matches its own image. Missing or unparsable input yields default objects rather than
 * exceptions.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RtbParsersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mediaReadsOnlyTheNamedQuality() {
        String json = "{\"high\":{\"url\":\"https://cdn.example/v.mp4\",\"mimetype\":\"video/mp4\",\"width\":1280,\"height\":720},"
                + "\"low\":{\"url\":\"https://cdn.example/low.mp4\",\"delivery\":\"streaming\"}}";
        RtbMedia high = RtbMedia.Companion.getRtbMedia(json, "high");
        assertEquals("https://cdn.example/v.mp4", high.getUrl());
        // The high entry has no delivery field, so the parser's default of progressive is
        // expected.
        assertEquals("progressive", high.getDelivery());
        assertEquals("video/mp4", high.getMimeType());
        assertEquals(1280, high.getWidth());
        assertEquals(720, high.getHeight());
        assertEquals("streaming", RtbMedia.Companion.getRtbMedia(json, "low").getDelivery());

        // A quality missing from the map gives a null url and zero sizes, and text that is not
        // JSON equals a default RtbMedia.
        RtbMedia missing = RtbMedia.Companion.getRtbMedia(json, "mid");
        assertNull(missing.getUrl());
        assertEquals(0, missing.getWidth());
        assertEquals(new RtbMedia(), RtbMedia.Companion.getRtbMedia("not json", "high"));
    }

    @Test
    public void optOutAcceptsOnlyItsOwnDownloadedImage() throws Exception {
        RtbExtOptOut optOut = RtbExtOptOut.Companion.getRtbExtOptOut(
                "{\"img_url\":\"https://cdn.example/optout.png\",\"url\":\"https://example.com/optout\"}");
        assertEquals("https://example.com/optout", optOut.getUrl());
        File image = folder.newFile("optout.png");

        // A real file under the wrong name is rejected, and so is the right name on a directory;
        // only the file named optout.png, as in img_url, validates.
        optOut.setDlImagePath(image, "other.png");
        assertFalse(optOut.isValid());
        optOut.setDlImagePath(folder.getRoot(), "optout.png");
        assertFalse(optOut.isValid());
        optOut.setDlImagePath(image, "optout.png");
        assertTrue(optOut.isValid());
        // Empty input still returns an object, just without an image URL.
        assertNull(RtbExtOptOut.Companion.getRtbExtOptOut("").getImgUrl());
    }
}
