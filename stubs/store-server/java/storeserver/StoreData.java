// Store-server stand-in: the applets, frameworks and sdk keys it holds, read from its data folder
// (plain files), and the zips it serves, made from those files the first time they are asked for.
package storeserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data folder:
 * <pre>
 * sdk-keys.json                        {"&lt;sdkKey&gt;": "&lt;sdkSecret&gt;", ...}
 * frameworks/&lt;version&gt;/...              the JS framework files (service.html, view.html)
 * applets/&lt;dir&gt;/applet.json             the applet's store record (FinStoreApp without url / fileMd5)
 * applets/&lt;dir&gt;/package/...             the applet's files (app-config.json, pages)
 * </pre>
 * It is read again on each request; a zip is made once per applet id and sequence, and once per
 * framework version.
 */
class StoreData {

    static final String APPLET_DOWNLOAD = "runtime/download/applet/";
    static final String FRAMEWORK_DOWNLOAD = "runtime/download/framework/";
    static final String LOGO_DOWNLOAD = "runtime/download/logo/";

    private final File dir;
    private final Map<String, byte[]> zips = new HashMap<>();

    StoreData(File dir) {
        this.dir = dir;
    }

    /** The secret of an sdk key, or null for a key the store does not know. */
    String secretOf(String sdkKey) throws IOException {
        JsonObject keys = readJson(new File(dir, "sdk-keys.json"));
        JsonElement secret = sdkKey == null ? null : keys.get(sdkKey);
        return secret == null ? null : secret.getAsString();
    }

    /** The folders of the applets held, in name order. */
    private File[] appletDirs() {
        File[] dirs = new File(dir, "applets").listFiles(File::isDirectory);
        if (dirs == null) {
            return new File[0];
        }
        Arrays.sort(dirs);
        return dirs;
    }

    /** The store records of every applet held. */
    List<JsonObject> applets() throws IOException {
        List<JsonObject> applets = new ArrayList<>();
        for (File appletDir : appletDirs()) {
            applets.add(readJson(new File(appletDir, "applet.json")));
        }
        return applets;
    }

    /** The folder of the applet whose appId (or, with byCodeId, codeId) is id; null when none. */
    private File appletDir(String id, boolean byCodeId) throws IOException {
        for (File appletDir : appletDirs()) {
            JsonElement value = readJson(new File(appletDir, "applet.json")).get(byCodeId ? "codeId" : "appId");
            if (value != null && value.getAsString().equals(id)) {
                return appletDir;
            }
        }
        return null;
    }

    /** The record of the applet whose appId (or, with byCodeId, codeId) is id; null when none. */
    JsonObject applet(String id, boolean byCodeId) throws IOException {
        File appletDir = appletDir(id, byCodeId);
        return appletDir == null ? null : readJson(new File(appletDir, "applet.json"));
    }

    /**
     * The applet's FinStoreApp as the info routes answer it: its record with the first source
     * file's url (relative to apiServer) and the md5 of its zip filled in.
     */
    JsonObject storeApp(JsonObject applet, String prefix) throws IOException {
        JsonObject app = applet.deepCopy();
        String appId = app.get("appId").getAsString();
        int sequence = app.get("sequence").getAsInt();
        JsonArray sourceFiles = app.getAsJsonObject("customData").getAsJsonArray("sourceFile");
        JsonObject sourceFile = sourceFiles.get(0).getAsJsonObject();
        sourceFile.addProperty("url", prefix + APPLET_DOWNLOAD + appId + "/" + sequence + ".zip");
        sourceFile.addProperty("fileMd5", md5(appletZip(appId, sequence)));
        if (logo(appId) != null) {
            app.addProperty("logo", prefix + LOGO_DOWNLOAD + appId + ".png");
        }
        return app;
    }

    /** The applet's logo.png; null when it has none. */
    byte[] logo(String appId) throws IOException {
        File appletDir = appletDir(appId, false);
        File logo = appletDir == null ? null : new File(appletDir, "logo.png");
        return logo == null || !logo.isFile() ? null : Files.readAllBytes(logo.toPath());
    }

    /**
     * The applet package: its package folder zipped with the password the client opens it with,
     * md5hex("miniprogram" + appId); null for an applet (or sequence) the store does not hold.
     */
    synchronized byte[] appletZip(String appId, int sequence) throws IOException {
        File appletDir = appletDir(appId, false);
        if (appletDir == null || readJson(new File(appletDir, "applet.json")).get("sequence").getAsInt() != sequence) {
            return null;
        }
        String key = "applet/" + appId + "/" + sequence;
        byte[] zip = zips.get(key);
        if (zip == null) {
            zip = zip(new File(appletDir, "package"), md5("miniprogram" + appId));
            zips.put(key, zip);
        }
        return zip;
    }

    /** The framework versions held, in name order. */
    List<String> frameworkVersions() {
        String[] names = new File(dir, "frameworks").list();
        List<String> versions = names == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(names));
        versions.sort(null);
        return versions;
    }

    /** The framework archive: a plain zip of its folder; null for a version not held. */
    synchronized byte[] frameworkZip(String version) throws IOException {
        File frameworkDir = new File(new File(dir, "frameworks"), version);
        if (!frameworkVersions().contains(version)) {
            return null;
        }
        byte[] zip = zips.get("framework/" + version);
        if (zip == null) {
            zip = zip(frameworkDir, null);
            zips.put("framework/" + version, zip);
        }
        return zip;
    }

    /** The files under folder, at the zip's root; encrypted (standard zip encryption) when a password is given. */
    private static byte[] zip(File folder, String password) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes, password == null ? null : password.toCharArray())) {
            for (String name : files(folder, "")) {
                ZipParameters parameters = new ZipParameters();
                parameters.setFileNameInZip(name);
                if (password != null) {
                    parameters.setEncryptFiles(true);
                    parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
                }
                out.putNextEntry(parameters);
                out.write(Files.readAllBytes(new File(folder, name).toPath()));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static List<String> files(File folder, String prefix) {
        List<String> names = new ArrayList<>();
        File[] children = folder.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                names.addAll(files(child, prefix + child.getName() + "/"));
            } else {
                names.add(prefix + child.getName());
            }
        }
        return names;
    }

    static JsonObject readJson(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Lowercase hex, as the client's MD5Utils and FileUtil.getMd5. */
    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
