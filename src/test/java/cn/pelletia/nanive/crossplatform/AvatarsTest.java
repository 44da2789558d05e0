/*
 * Robolectric tests for avatar upload and download through the platform, and for the head-image
 * cache that names stored files by user ID and MD5. The test class is itself the
 * CustomAvatarListener: each callback is turned into a string and queued in heard. next() pops
 * results in arrival order, so each assertion matches the oldest unread result. Failures are
 * expected as code 2 with an empty user ID and MD5, which is why "upload 2  " ends in two spaces.
 */
package cn.pelletia.nanive.crossplatform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import cn.syrerel.platform.AccountsTest;
import cn.syrerel.platform.Device;
import cn.syrerel.platform.Platform;
import cn.syrerel.platform.Results;
import cn.syrerel.platform.listener.CustomAvatarListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AvatarsTest implements CustomAvatarListener {

    /**
     * Callbacks arrive on worker threads while the test thread waits on and removes from this
     * list, so it is synchronized.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onAvatarDownloadResult(int code, String userID) {
        heard.add("download " + code + " " + userID);
    }

    @Override
    public void onAvatarUploadResult(int code, String userID, String avatarMd5) {
        heard.add("upload " + code + " " + userID + " " + avatarMd5);
    }

    /**
     * Waits until any result is heard, then removes the oldest; a test that expects no result must
     * check heard directly.
     */
    private String next() throws Exception {
        Device.await(() -> !heard.isEmpty());
        return heard.remove(0);
    }

    private static File image(Activity game, String name, byte[] data) throws Exception {
        File file = new File(game.getCacheDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Registers a fresh account so the platform has a logged-in user, then returns that user's ID.
     */
    private static int loggedIn() throws Exception {
        AccountsTest.register(Results.listen(), AccountsTest.newPhone(), "pw");
        return Platform.getInstance().getUserInfo().getUserID();
    }

    /**
     * Builds a user's avatar URL: the ID is zero-padded to 11 digits and cut 3/3/3/2. For example,
     * 4321 gives 00000004321 and the segments 000/000/043/21.
     */
    private static String iconUrl(int uid) {
        String d = String.format("%011d", uid);
        return "http://icon.avatars.example/avatar/" + d.substring(0, 3) + "/" + d.substring(3, 6) + "/"
                + d.substring(6, 9) + "/" + d.substring(9) + "_avatar_large";
    }

    @Test
    public void platformUploadsAndDownloadsAvatars() throws Exception {
        Activity game = Device.launch().get();
        ShadowToast.reset();
        Platform.getInstance().uploadAvatarImage(image(game, "a.jpg", new byte[]{1}).getPath(), this);
        // Without a login the upload is refused with a toast, and no callback is queued ahead of
        // the next result.
        Device.await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));

        int uid = loggedIn();
        Platform.getInstance().uploadAvatarImage(image(game, "a.jpg", new byte[]{1, 2, 3}).getPath(), this);
        // The MD5 is the one the server answers for the three uploaded bytes, and the user ID must
        // match the logged-in account.
        assertEquals("upload 1 " + uid + " 5289df737df57326fcdd22597afb1fac", next());
        Platform.getInstance().uploadAvatarImage(image(game, "empty.jpg", new byte[0]).getPath(), this);
        // An empty image file fails with code 2 and an empty ID and MD5.
        assertEquals("upload 2  ", next());

        // Downloads what was just uploaded; the file is stored under the head directory, named by
        // the user ID, and holds the uploaded bytes.
        Platform.getInstance().dowloadAvatarImageWithUserID(uid, iconUrl(uid), this);
        assertEquals("download 1 " + uid, next());
        File stored = new File(Platform.getInstance().getAvatarImagePathWithName(String.valueOf(uid)));
        assertEquals(new File(Environment.getExternalStorageDirectory(), ".cyplatform/head/" + uid), stored);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void headImagesAreDownloadedWhenMissingAndReplaced() throws Exception {
        Device.launch();
        CustomHeadImageManager heads = CustomHeadImageManager.getInstance();
        int uid = 4321;
        long t0 = System.currentTimeMillis() - 600000;
        Device.server.putAvatar(uid, new byte[]{7}, t0);
        File dir = new File(Environment.getExternalStorageDirectory(), ".cyPlatform/headimage");

        // User ID 0 gives an empty path and queues no download, since the next result heard is for
        // 4321.
        assertEquals("", heads.ImagePathWithUidAndMd5(0, "m0", this));
        // A missing image returns an empty path at once and is downloaded in the background; once
        // it is stored, the same call returns the uid_md5 file path.
        assertEquals("", heads.ImagePathWithUidAndMd5(uid, "m1", this));
        assertEquals("download 1 " + uid, next());
        assertEquals(new File(dir, uid + "_m1").getPath(), heads.ImagePathWithUidAndMd5(uid, "m1", this));

        // unchanged since the Last-Modified it gave: nothing is fetched
        assertEquals("", heads.ImagePathWithUidAndMd5(uid, "m2", this));
        // Gives any background fetch time to report before the test checks that nothing was heard
        // and no m2 file was written.
        Thread.sleep(500);
        assertTrue(heard.isEmpty());
        assertFalse(new File(dir, uid + "_m2").exists());

        // Moving the server's modification time one minute forward makes the next lookup download
        // again, store the image under the new MD5 and delete the old uid_m1 file.
        Device.server.putAvatar(uid, new byte[]{8}, t0 + 60000);
        assertEquals("", heads.ImagePathWithUidAndMd5(uid, "m3", this));
        assertEquals("download 1 " + uid, next());
        assertArrayEquals(new byte[]{8}, Files.readAllBytes(new File(dir, uid + "_m3").toPath()));
        assertFalse(new File(dir, uid + "_m1").exists());

        // an image deleted from the card is fetched again, though the server's is unchanged
        assertTrue(new File(dir, uid + "_m3").delete());
        assertEquals("", heads.ImagePathWithUidAndMd5(uid, "m3", this));
        assertEquals("download 1 " + uid, next());
        assertArrayEquals(new byte[]{8}, Files.readAllBytes(new File(dir, uid + "_m3").toPath()));
    }

    @Test
    public void headImageUploadKeepsTheAnsweredCopy() throws Exception {
        Activity game = Device.launch().get();
        int uid = loggedIn();
        CustomHeadImageManager heads = CustomHeadImageManager.getInstance();
        String url = "http://service.sdkhost.example/api/25";
        // With the logged-in account's session the upload succeeds, and the answered copy is kept
        // in the head-image directory as uid_md5.
        heads.uploadFile(image(game, "h.jpg", new byte[]{1, 2, 3}).getPath(), Platform.getInstance().getSessionID(),
                url, null, this);
        assertEquals("upload 1 " + uid + " 5289df737df57326fcdd22597afb1fac", next());
        File dir = new File(Environment.getExternalStorageDirectory(), ".cyPlatform/headimage");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(dir, uid + "_5289df737df57326fcdd22597afb1fac").toPath()));

        // An unknown session fails the upload with code 2 and empty fields.
        heads.uploadFile(image(game, "h.jpg", new byte[]{4}).getPath(), "no-such-session", url, null, this);
        assertEquals("upload 2  ", next());
        // a reply that is no JSON answer fails the upload too
        heads.uploadFile(image(game, "h.jpg", new byte[]{4}).getPath(), "s", "http://service.sdkhost.example/files/none", null, this);
        assertEquals("upload 2  ", next());
    }
}
