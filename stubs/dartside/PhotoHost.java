// Part of the Dart-side stand-in (DartSideExample): the progress photos.
// Calls-file keys: "photos": {"<name>.png": [width, height], ...} are PNG files the user's photos stand
// for, written (Bitmap.compress) into a "photos" folder of the app's cache before the calls. A relative
// "sourcePath" or "targetPath" of a writeThumbnail call is taken inside that folder. After the calls,
// each target's size (or that it is missing) is printed. Image decoding needs Robolectric's native
// graphics mode.
package dartside;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obledex.app.MainActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public final class PhotoHost implements DartSideExample.HostPart {
    static final String CHANNEL = "com.obledex.app/progress_photos";

    static File folder() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos");
    }

    @Override
    public void before(JSONObject file) throws Exception {
        JSONObject photos = file.optJSONObject("photos");
        for (Iterator<String> names = photos == null ? null : photos.keys(); names != null && names.hasNext(); ) {
            String name = names.next();
            JSONArray size = photos.getJSONArray(name);
            writePng(new File(folder(), name), size.getInt(0), size.getInt(1));
        }
    }

    /** A PNG of the given size, as the camera or gallery would leave it. */
    public static void writePng(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Could not write " + file);
            }
        }
        bitmap.recycle();
    }

    @Override
    public void beforeCall(JSONObject call) throws Exception {
        JSONObject arguments = call.optJSONObject("arguments");
        if (!CHANNEL.equals(call.getString("channel")) || arguments == null) {
            return;
        }
        for (String key : new String[] {"sourcePath", "targetPath"}) {
            String path = arguments.optString(key, null);
            if (path != null && !new File(path).isAbsolute()) {
                arguments.put(key, new File(folder(), path).getPath());
            }
        }
    }

    /** Width and height from a PNG's IHDR chunk; an IOException when the file is no PNG. */
    public static int[] pngSize(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] head = new byte[16];
            in.readFully(head);
            if ((head[0] & 0xff) != 0x89 || head[1] != 'P' || head[2] != 'N' || head[3] != 'G' || head[12] != 'I' || head[13] != 'H') {
                throw new IOException(file + " is no PNG");
            }
            return new int[] {in.readInt(), in.readInt()};
        }
    }

    @Override
    public void after(JSONObject file, MainActivity activity) throws Exception {
        JSONArray calls = file.getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            JSONObject arguments = call.optJSONObject("arguments");
            if (!CHANNEL.equals(call.getString("channel")) || arguments == null || !arguments.has("targetPath")) {
                continue;
            }
            File target = new File(arguments.getString("targetPath"));
            JSONObject line = new JSONObject().put("thumbnail", target.getName()).put("exists", target.exists());
            if (target.exists()) {
                int[] size = pngSize(target);
                line.put("width", size[0]).put("height", size[1]);
            }
            System.out.println(line);
        }
    }
}
