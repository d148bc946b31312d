/*
 * Keeps installed content updates in step with a server. A check fetches a checksummed status file
 * that says how many numbered updates exist. Each missing update is then downloaded through the
 * Android DownloadManager, decoded from its XOR-masked .dat form into a zip, unpacked into a temp
 * folder and moved into the private updates folder. Control runs from downloadUpdate to
 * UpdateReceiver on completion, then to processDownloadedFile, expandUpdate and installUpdate on a
 * worker thread, and installUpdate may loop back to downloadUpdate. All fields are static and
 * shared by the UI, receiver and worker threads, and state changes only through
 * compareAndSetState. startUpdate must run before any download or processing step, because it sets
 * tempDir, updatesDir and downloadManager.
 */
package com.misatra.tarot;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.misatra.util.ConfigParser;
import com.misatra.util.DownloadCallback;
import com.misatra.util.DownloadTask;
import com.misatra.util.MathUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpdateManager implements DownloadCallback {

    /**
     * Values of the shared state field. A check, a resumed download or a fetch chain can start
     * only from STATE_IDLE, and the processing steps give up when they see STATE_CANCELLED.
     */
    final static int STATE_IDLE = 0;
    final static int STATE_CHECKING = 1;
    final static int STATE_DOWNLOADING = 2;
    final static int STATE_FETCHING = 3;
    final static int STATE_CANCELLED = 4;

    /**
     * Created lazily by whichever entry point first needs it; it is the DownloadCallback for
     * status checks, and its monitor is the lock behind compareAndSetState.
     */
    static UpdateManager instance;

    /**
     * installedCount comes from probing FileStore for Update1-UPDATE, Update2-UPDATE and so on,
     * and grows as each install succeeds; installedAtStart freezes the count taken in init, so
     * progress and hasNewlyInstalled can measure what this session added.
     */
    static int installedCount;
    static int installedAtStart;

    /**
     * Holds one of the STATE_ values; it is read without the lock in several places, and every
     * write goes through compareAndSetState.
     */
    static int state;

    /**
     * lastCheckTime and nextCheckTime are epoch milliseconds persisted by setStatus. updateStatus
     * is the numeric code shown to callers, where 1 means checking and 2 means downloading.
     * progress is the current update's download fraction, which the processing steps later push
     * slightly above 1.
     */
    static long lastCheckTime;
    static long nextCheckTime;
    static int updateStatus;
    static float progress;

    /**
     * Filled from the status file by parseStatus: availableUpdates is the highest update number
     * offered, newsId the latest news item and newsHtml its body. maxNewsSeen is the persisted id
     * of the last news consumed.
     */
    static int maxNewsSeen;
    static int availableUpdates;
    static int newsId;
    static String newsHtml;

    /**
     * Set by init from the app's debuggable flag, or forced on by forceCheck; it adds the -beta
     * suffix to every server folder used.
     */
    static boolean betaBuild = false;

    /**
     * Makes init read preferences and the cached status only once per process, while the installed
     * count is recounted on every call.
     */
    static boolean firstRun = true;

    /**
     * Private app folders assigned in startUpdate and null until then; every processing step
     * builds its paths from them.
     */
    static File updatesDir;
    static File tempDir;


    /**
     * Id of the DownloadManager request in flight, or -1 when none; UpdateReceiver matches
     * completion broadcasts against it.
     */
    static long downloadId = -1;
    static DownloadManager downloadManager;
    private static BroadcastReceiver receiver = new UpdateReceiver();

    /**
     * Returns updateStatus and fills either optional out-parameter. The progress split gives each
     * outstanding update an equal share of 100%: range is the number of updates left to install
     * since init, offset the number already finished, and the current download fills 90% of its
     * share, since progress*100/(10/9) equals progress*90. Example: availableUpdates 5,
     * installedAtStart 2, installedCount 3 and progress 0.5 give range 3, offset 1 and round(33.3
     * + 45/3) = 48.
     */
    public static int getStatusAndProgress(Date lastCheck, int[] progressPct)
    {
        // A check time is reported only for finished outcomes (codes 3 and above); while idle,
        // checking or downloading, the date is set to zero.
        if (lastCheck != null) {
            if (lastCheckTime > 0 && updateStatus >= 3)
                lastCheck.setTime(lastCheckTime);
            else
                lastCheck.setTime(0);
        }

        if (progressPct != null) {
            if (updateStatus == 2) { // downloading
                queryDownloadProgress();
                int range = availableUpdates - installedAtStart;
                int offset = installedCount - installedAtStart;
                // The clamps keep the result in range when nothing is outstanding or the count ran
                // ahead; for example, range 0 becomes 1 and offset stays 0.
                if (range < 1) range = 1;
                if (offset < 0) offset = 0;
                if (offset >= range) offset = range-1;
                // processDownloadedFile and expandUpdate each add about 0.0556 to progress, so it
                // ends near 1.11, and 1.11 × 90 ≈ 100 fills the whole share.
                progressPct[0] = Math.round(((float)offset*100/range) + (progress*100f/(10f/9f))/range);
            } else {
                // Any status other than downloading reports complete.
                progressPct[0] = 100;
            }
        }
        return updateStatus;
    }

    /**
     * Recomputes betaBuild and the installed count on each call; the count and the persisted
     * fields loaded here feed hasUpdates, maybeUpdate and getStatusAndProgress.
     */
    public static void init() {
        betaBuild = (TarotApp.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;


        installedCount = 0;
        // Counts consecutive installed updates starting at 1 and stops at the first gap, so with
        // Update1 and Update3 present the count is 1.
        while (FileStore.find("Update" + (installedCount + 1) + "-UPDATE") != null) {
            installedCount++;
        }
        installedAtStart = installedCount;
        if (firstRun) {
            firstRun = false;
            maxNewsSeen = (int) Prefs.getLong("maxNewsSeenKey");
            updateStatus = (int) Prefs.getLong("lastUpdateStatusKey");
            lastCheckTime = Prefs.getLong("lastUpdateCheckKey");
            nextCheckTime = Prefs.getLong("nextUpdateCheckKey");
            // A status file saved earlier restores availableUpdates and the news fields without
            // contacting the server.
            String json = FileStore.readText("~/status.txt");
            if (json != null && json.length() > 0) {
                parseStatus(json);
            }

            Log.e("Updates", "Disk free space( "+freeSpaceMb() +" Meg(1024)");
        }
    }

    /**
     * Every status change also stamps lastCheckTime with the current time and persists it, along
     * with nextCheckTime and the code. The last-check date callers see is therefore the time of
     * the latest status change, not only of server checks.
     */
    public static void setStatus(int updateStatus) {
        UpdateManager.updateStatus = updateStatus;
        lastCheckTime = new Date().getTime();
        Prefs.putLong("lastUpdateStatusKey", UpdateManager.updateStatus);
        Prefs.putLong("lastUpdateCheckKey", lastCheckTime);
        Prefs.putLong("nextUpdateCheckKey", nextCheckTime);
    }

    private static void logFiles(File parent) {
        Log.e("Updates","Listing "+parent.toString());
        logTree(parent, "  ");
    }

    /**
     * Recurses depth-first, indenting two spaces per level; list() returns null for
     * non-directories or on I/O errors, which ends that branch.
     */
    private static void logTree(File parent, String prefix) {
        String[] list = parent.list();
        if (list != null && list.length > 0) {
            for (String sub : list) {
                File child = new File(parent, sub);
                Log.e("Updates", prefix + sub + " " + (child.isDirectory() ? "dir" : ""));
                if (child.isDirectory()) {
                    logTree(child, prefix+"  ");
                }
            }
        }
    }


    /**
     * Saves into the app's external files Download folder under targetName, which is where
     * startUpdate and processDownloadedFile look for UpdateN.dat. The returned id replaces
     * downloadId. It needs initDownloads to have set downloadManager first.
     */
    private static void enqueueDownload(String urlStr, String targetName) {
        Uri uri = Uri.parse(urlStr);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setTitle("My Data Download");
        request.setDescription("Android Data download using DownloadManager.");
        request.setDestinationInExternalFilesDir(TarotApp.getContext(), Environment.DIRECTORY_DOWNLOADS, targetName);

        downloadId = downloadManager.enqueue(request);
    }


    /**
     * Unmasks data in place. The MD5 of the seed gives the first key word, taken from digest bytes
     * 0 to 3 low byte first. Before each 4-byte word the key is stirred and the word index x/4 is
     * added, and the word is XORed with the key's four bytes, low byte first. Because each key
     * depends on all earlier steps, decoding must start at byte 0 and run in order.
     */
    private static void xorDecode(byte[] data, long len, String seed) {
        try {
            MessageDigest hash = MessageDigest.getInstance("MD5");
            hash.update(seed.getBytes("UTF-8"), 0, seed.length());

            byte[] digest = hash.digest();
            int xor = (digest[0]&0xff) + ((digest[1]&0xff)<<8) + ((digest[2]&0xff)<<16) + ((digest[3]&0xff)<<24);

            int x=0;
            // Stops while more than 4 bytes remain, so the last 1 to 4 bytes, including a full
            // final word, go through the byte loop below, which uses the same key step and byte
            // order.
            while (x+4 < len) {
                xor = (xor ^ xor >>> 30) * 1812433253 + (x>>>2);
                data[x] = (byte) (data[x] ^ xor);
                data[x+1] = (byte) (data[x+1] ^ (xor>>8));
                data[x+2] = (byte) (data[x+2] ^ (xor>>16));
                data[x+3] = (byte) (data[x+3] ^ (xor>>24));
                x+=4;
            }
            if (x < len) { // tail bytes
                xor = (xor ^ xor >>> 30) * 1812433253 + (x>>>2);
                while (x < len) {
                    data[x] = (byte) (data[x] ^ xor);
                    xor >>= 8;
                    x++;
                }
            }
        } catch (Exception ex) {
            // NEVER happen
        }

    }


    /**
     * Decodes inFile (the downloaded UpdateN.dat) into outFile with the same key stream as
     * xorDecode, seeded by the input file's name, in blocks of up to 4096 bytes. The file's last
     * 16 decoded bytes must be the MD5 of everything before them, and they are not written out.
     * Returns true only when the hashes match, and then deletes inFile; on failure outFile is left
     * for the caller to remove.
     */
    private static boolean deobfuscateFile(File inFile, File outFile) {
        final int BLK_LEN = 4096;
        // The extra 16 bytes let the final block carry the trailing checksum along with up to 4096
        // data bytes.
        byte[] rdBuf = new byte[BLK_LEN+16];
        byte[] fileHash = new byte[16]; // md5 hash == 16 bytes
        try {
            MessageDigest hash = MessageDigest.getInstance("MD5");
            String fileName = inFile.getName();
            hash.update(fileName.getBytes("UTF-8"), 0, fileName.length());
            byte[] digest = hash.digest();
            int xor = (digest[0]&0xff) + ((digest[1]&0xff)<<8) + ((digest[2]&0xff)<<16) + ((digest[3]&0xff)<<24);
            long len = inFile.length();
            // Files over 2 GB are refused, and files under 16 bytes cannot hold the checksum.
            if (len > 0x7fffffff) {
                Log.e("Updates", "DeobfuscateFile limited to 2Gig, working on " + inFile.toString());
                return false;
            }
            if (len < 16) {
                Log.e("Updates", "DeobfuscateFile file too small! ("+len+"/16)");
                return false;
            }

            FileInputStream inStream = null;
            FileOutputStream outStream = null;
            try {
                inStream = new FileInputStream(inFile);
            } catch (Exception ex) {
                Log.e("Updates", "DeobfuscateFile unable to open "+inFile.toString());
                return false;
            }
            try {
                outStream = new FileOutputStream(outFile);
            } catch (Exception ex) {
                Log.e("Updates", "DeobfuscateFile unable to open "+outFile.toString());
                try {
                    inStream.close();
                } catch (Exception ex2) { } // ignore
                return false;
            }

            hash.reset();
            long start = 0;
            while (start < len) {
                // Sizes the next block so the checksum lands wholly in the last one. Example, len
                // 4200: block one asks for min(4184, 4096) = 4096, leaving 104; block two asks for
                // 4200-16-4096 = 88, leaving 16, so it grows to 104. With len 4100 the first block
                // is 4084 plus the 16 remaining, which is the whole file at once.
                long needed = len - 16 - start;
                if (needed > BLK_LEN) needed = BLK_LEN;
                long remain = len - start - needed;
                if (remain > 0 && remain <= 16) needed += remain; // don't leave small-orphan
                try {
                    // A short read counts as failure, and both streams are closed before
                    // returning.
                    if (inStream.read(rdBuf, 0, (int) needed) != needed) {
                        Log.e("Updates", "Read error on DeobfuscateFile!");
                        try {inStream.close(); outStream.close();} catch (Exception ex2) { }
                        return false;
                    }
                } catch (Exception ex) {
                    try {inStream.close(); outStream.close();} catch (Exception ex2) { }
                    return false;
                }

                int x = 0;
                while (x + 4 <= needed) { // whole 4-byte words
                    // The index added is the absolute word number (x + start)/4, so the key
                    // continues across blocks. Every block but the last is exactly 4096 bytes,
                    // which keeps words aligned to file offsets.
                    xor = (xor ^ xor >>> 30) * 1812433253 + (int) (x + start >>> 2);
                    rdBuf[x] = (byte) (rdBuf[x] ^ xor);
                    rdBuf[x + 1] = (byte) (rdBuf[x + 1] ^ (xor >> 8));
                    rdBuf[x + 2] = (byte) (rdBuf[x + 2] ^ (xor >> 16));
                    rdBuf[x + 3] = (byte) (rdBuf[x + 3] ^ (xor >> 24));
                    x += 4;
                }
                if (x < needed) { // tail pieces
                    xor = (xor ^ xor >>> 30) * 1812433253 + (int) (x + start >> 2);
                    while (x < needed) {
                        rdBuf[x] = (byte) (rdBuf[x] ^ xor);
                        xor >>= 8;
                        x++;
                    }
                }
                start += needed;
                // In the final block the last 16 decoded bytes are the stored MD5; they are copied
                // out and left out of both the running hash and the output.
                if (start >= len) { // last block?
                    x = (int) needed - 16;
                    for (int j = 0; j < 16; j++)
                        fileHash[j] = rdBuf[x + j];
                    needed -= 16; // don't include checksum
                }
                hash.update(rdBuf, 0, (int) needed);
                try {
                    outStream.write(rdBuf, 0, (int) needed);
                } catch (Exception ex) {
                    Log.e("Updates", "DeobfuscateFile write error on "+outFile.toString());
                    try { inStream.close(); outStream.close(); } catch (Exception ex2) { }
                    return false;
                }
            }
            try {inStream.close(); outStream.close();} catch (Exception ex2) { }
            digest = hash.digest();
            int x = 0;
            while (x < 16 && digest[x] == fileHash[x]) x++;
            boolean isgood = (x==16); // all Eq?
            Log.e("Updates", "DeobfuscateFile "+(isgood ? "VALID" : "FAILED"));
            if (isgood) {
                // processDownloadedFile also deletes the .dat whatever the result.
                inFile.delete();  // delete the .dat file
            }
            return isgood;

        } catch (Exception ex) {
            // never happen
        }
        return false;
    }

    /**
     * Reads MAX-UPDATE-AVAIL and NEWS-ID, then requires the parser's next key to be NEWS-HTML
     * before reading its string. The fields change only when that key is present and at least one
     * value is positive or non-empty. A status with all zeros and empty news keeps the previous
     * values and returns false, so onStatusDownloaded reports code 6.
     */
    private static boolean parseStatus(String statusJson) {

        boolean result = false;
        if (statusJson != null) {
            ConfigParser parser = new ConfigParser(statusJson);
            int max_update = parser.getInt("MAX-UPDATE-AVAIL");
            int news_id = parser.getInt("NEWS-ID");
            String key = parser.peekKey();
            if ("NEWS-HTML".equals(key)) {
                parser.skipKey();
                String html = parser.readString();
                if (max_update > 0 || news_id > 0 || (html!=null && html.length() > 0)) {
                    availableUpdates = max_update;
                    newsId = news_id;
                    newsHtml = html;
                    result = true;
                }
            }
        }
        return result;
    }


    /**
     * Unmasks data in place with id as the seed, then checks that the last 16 bytes equal the MD5
     * of the rest. Callers rely on the in-place change: after true, data holds the decoded payload
     * followed by the hash. Arrays under 16 bytes are rejected before being touched.
     */
    private static boolean verifySignature(String id, byte[] data) {
        if (data.length < 16)
            return false;
        xorDecode(data, data.length, id);
        try {
            MessageDigest hash = MessageDigest.getInstance("MD5");
            int hashPos = data.length - 16;
            hash.update(data, 0, hashPos);
            byte[] digest = hash.digest();
            for (int j = 0; j < 16; j++) {
                if (digest[j] != data[hashPos + j])
                    return false;
            }
            return true;
        } catch (Exception ex) {} // can't happen
        return false;
    }

    /**
     * Empties the folder first, because File.delete removes only empty directories.
     */
    private static void deleteRecursive(File folder) {
        cleanDir(folder, null);
        folder.delete();
    }

    /**
     * Deletes each child of folder, recursing into directories, except top-level children whose
     * names start with keepPrefix; a null prefix deletes everything. The test is a plain
     * startsWith, so keeping Update3 also keeps Update3.zip and a name such as Update31.
     */
    private static void cleanDir(File folder, String keepPrefix) {
        if (folder != null && folder.exists() && folder.isDirectory()) {
            for (File child : folder.listFiles()) {
                if (keepPrefix == null || !child.getName().startsWith(keepPrefix)) {
                    if (child.isDirectory())
                        cleanDir(child, null);
                    child.delete();
                }
            }
        } else {
            Log.e("Updates", "CleanDir missing: " + (folder == null ? "<null>" : folder.toString()));
            Log.e("Updates", "  exists "+folder.exists() + " isDir " + folder.isDirectory());
        }
    }


    /**
     * True while the server offers more updates than are installed; both counts come from init,
     * parseStatus and installUpdate.
     */
    public static boolean hasUpdates() {
        return (installedCount < availableUpdates);
    }

    /**
     * Unpacks every entry of inFile under toDir, and returns false on the first exception, leaving
     * whatever was already written. Directories are made one level at a time with mkdir, and a
     * file entry needs its folder to exist. The archive must therefore list each directory before
     * its contents, or FileOutputStream throws and the unpack fails. installUpdate expects the
     * result to be a top-level folder named UpdateN.
     */
    private static boolean expandZip(File inFile, File toDir) {
        byte[] buffer = new byte[4096];
        ZipInputStream zip = null;
        try {
            zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(inFile)));
            ZipEntry ze;
            while ((ze = zip.getNextEntry()) != null) {
                int count;
                String path = ze.getName();
                Log.e("Updates", "ExpandZipFile found file "+path);
                // Skips macOS archive metadata: the __MACOSX tree, ._ resource files inside
                // subfolders, and .DS_Store.
                if (path.startsWith("__MACOSX") || path.contains("/._") || path.endsWith(".DS_Store"))
                    continue;
                if (ze.isDirectory()) {
                    // Directory entry names end in a slash, which is dropped before the path is
                    // built.
                    File dir = new File(toDir, path.substring(0, path.length()-1));
                    // Entries whose canonical path falls outside toDir, such as ../x, are skipped
                    // rather than written.
                    if (!isWithinDir(toDir, dir)) {
                        Log.e("Updates", "ExpandZip skipping entry outside target '"+path+"'");
                        continue;
                    }
                    dir.mkdir();
                    if (!dir.isDirectory())
                        Log.e("Updates", "ExpandZip failed to create dir '"+path+"'!");
                    continue;
                }
                File outFile = new File(toDir, path);
                if (!isWithinDir(toDir, outFile)) {
                    Log.e("Updates", "ExpandZip skipping entry outside target '"+path+"'");
                    continue;
                }
                FileOutputStream fout = new FileOutputStream(outFile);
                try {
                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive.
                    while ((count = zip.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }
            }
        } catch (Exception ex) {
            Log.e("Updates", "ExpandZipFile exception", ex);
            return false;
        } finally {
            if (zip != null)
                try { zip.close(); } catch (Exception ex2) { }
        }
        return true;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links; appending the separator keeps
     * a sibling such as /data/temp2 from matching a base of /data/temp.
     */
    private static boolean isWithinDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }

    /**
     * True once this session has installed at least one update since init took its snapshot.
     */
    public static boolean hasNewlyInstalled() {
        return (installedAtStart < installedCount);
    }

    /**
     * Starts a server check once nextCheckTime has passed; a nextCheckTime of 0 makes it due at
     * once.
     */
    public static void checkIfDue() {
        // check if we should
        long now = new Date().getTime();
        if (now >= nextCheckTime) {
            checkForUpdates(); // might be quick return if already doing so
        }
    }


    /**
     * Fetches status.dat for the current edition and channel on a new thread; a debuggable reader
     * build, for example, uses baseURL + updates/reader-beta/status.dat. The idle-to-checking swap
     * makes overlapping calls return without doing anything.
     */
    public static void checkForUpdates(){
        if (instance == null)
            instance = new UpdateManager();
        if (instance.compareAndSetState(STATE_IDLE, STATE_CHECKING)) {
            setStatus(1); // checking
            String url = TarotApp.getSetting("baseURL") + "updates/" + (TarotApp.isSampler ? "sampler" : "reader") + (betaBuild ? "-beta" : "") + "/status.dat";
            Log.e("Updates","URL "+url);
            DownloadTask downloader = new DownloadTask(url, null, instance);
            new Thread(downloader).start();
            // setStatus(1) has just set lastCheckTime to now, so this schedules now plus 172800 −
            // 21600 + randomInt(43200) seconds, in milliseconds; a random value of 21600 gives
            // exactly 48 hours.
            nextCheckTime = lastCheckTime + (86400*2 + MathUtil.randomInt(86400/2) - 86400/4) * 1000L;
        }
    }

    /**
     * Begins a fetch chain when updates are outstanding. With under 60 MB free it only sets code
     * 7; otherwise the idle-to-fetching swap starts downloadUpdate, and installUpdate keeps
     * fetching while state stays STATE_FETCHING. It does nothing if another operation holds the
     * state.
     */
    public static void maybeUpdate() {
        if (installedCount < availableUpdates) {
            long mb = freeSpaceMb();
            if (mb < 60) {
                setStatus(7);
            } else {
                if (instance == null)
                    instance = new UpdateManager();
                if (instance.compareAndSetState(STATE_IDLE, STATE_FETCHING)) {
                    downloadUpdate();
                }
            }
        }
    }

    /**
     * Sets up folders and download handling on the first call, then resumes work left by an
     * earlier run for the next update N = installedCount + 1. A downloaded UpdateN.dat is decoded,
     * or else an already decoded UpdateN.zip is unpacked, each on its own thread under
     * STATE_DOWNLOADING. Because that state is not STATE_FETCHING, installUpdate does not chain
     * further downloads after a resumed update.
     */
    public static void startUpdate() {
        if (updatesDir == null) { // never been called before...
            updatesDir = TarotApp.getContext().getDir("updates", Context.MODE_PRIVATE);
            tempDir = TarotApp.getContext().getDir("temp", Context.MODE_PRIVATE);
            initDownloads();
        }
        logFiles(updatesDir);
        logFiles(tempDir);
        File zipfile = new File(new File(TarotApp.getContext().getExternalFilesDir(null), "Download"), "Update"+(installedCount+1)+".dat");
        if (zipfile.exists() && !zipfile.isDirectory()) {
            if (instance == null)
                instance = new UpdateManager();
            if (instance.compareAndSetState(STATE_IDLE, STATE_DOWNLOADING)) {
                DeobfuscateRunner dRunner = new DeobfuscateRunner();
                new Thread(dRunner).start();
                return;
            }
        }
        zipfile = new File(tempDir, "Update"+(installedCount+1)+".zip");
        if (zipfile.exists() && !zipfile.isDirectory()) {
            if (instance == null)
                instance = new UpdateManager();
            if (instance.compareAndSetState(STATE_IDLE, STATE_DOWNLOADING)) {
                ExpandRunner expander = new ExpandRunner();
                new Thread(expander).start();
                return;
            }
        }

        // Reached when nothing can be resumed or another operation holds the state: temp is
        // cleared of everything not starting with UpdateN, then a server check runs if one is due.
        cleanDir(tempDir, "Update"+(installedCount+1));
        checkIfDue(); // try again in future
    }


    public static boolean hasNewNews() {
        return newsId > maxNewsSeen;
    }

    /**
     * Marks the current news as seen and persists its id; it returns the HTML even when that was
     * already seen or is null.
     */
    public static String consumeNews() {
        if (newsId > maxNewsSeen) {
            maxNewsSeen = newsId;
            Prefs.putLong("maxNewsSeenKey", maxNewsSeen);
        }
        return newsHtml;
    }

    /**
     * Switches to the beta folder until init recomputes the flag, and starts a check unless one is
     * already running.
     */
    public static void forceCheck() {
        betaBuild = true;
        checkForUpdates();
    }

    /**
     * Turns the fetched status bytes into a code: 5 when nothing arrived, 6 when the checksum or
     * parse fails, and 3 when new values were taken and cached to updatesDir/status.txt. The state
     * goes back to idle before the code is stored.
     */
    @Override
    public void onStatusDownloaded(byte[] allbytes) {
        String jsonStr = null;
        int status = 6;
        if (allbytes != null) {
            // verifySignature decodes allbytes in place, so the string below is plain text without
            // the 16-byte hash.
            if (verifySignature("status.dat", allbytes)) {
                try { // fix up utf8
                    jsonStr = new String(allbytes, 0, allbytes.length - 16, "UTF-8");
                } catch (Exception ex) {
                }
                if (parseStatus(jsonStr)) {
                    status = 3;
                    File status_file = new File(updatesDir, "status.txt");
                    try {
                        byte[] bytes = jsonStr.getBytes("UTF-8");
                        FileOutputStream fos = new FileOutputStream(status_file);
                        fos.write(bytes);
                        fos.close();
                    } catch (Exception ex) { }
                }
            }
        } else {
            status = 5;
        }
        Log.e("Updates", "Status download "+status);
        // Reads state and swaps it to idle, retrying if another thread changed it in between, so
        // the loop always ends with state idle.
        while (!instance.compareAndSetState(state,STATE_IDLE)) {}// make sure state back to 0
        setStatus(status);
    }


    /**
     * Second install step, run on a worker thread: decodes Download/UpdateN.dat into
     * temp/UpdateN.zip, removes the .dat in every case and the zip on failure, then hands over to
     * expandUpdate. A failure or STATE_CANCELLED ends the run with code 6 and idle state. N comes
     * from installedCount, so the count must not change until installUpdate finishes.
     */
    public static void processDownloadedFile() {
        Log.e("Updates","Update2");
        File downloadDir = new File(TarotApp.getContext().getExternalFilesDir(null), "Download");
        File datfile = new File(downloadDir, "Update"+(installedCount+1)+".dat");
        File zipfile = new File(tempDir, "Update"+(installedCount+1)+".zip");
        boolean ok = deobfuscateFile(datfile, zipfile);
        if (!ok)
            zipfile.delete();
        datfile.delete();
        progress += 0.055555582f;
        if (!ok || state == STATE_CANCELLED) { // failed or cancelled
            while (!instance.compareAndSetState(state, STATE_IDLE)) {} // make sure state back to 0
            setStatus(6);
        } else {
            expandUpdate();
        }
    }

    /**
     * Unpacks temp/UpdateN.zip into tempDir and deletes the zip whatever happened. It continues to
     * installUpdate unless unpacking failed or the state is cancelled, in which case it stores
     * code 6.
     */
    public static void expandUpdate() {
        Log.e("Updates", "Update3");
        File zipfile = new File(tempDir, "Update" + (installedCount + 1) + ".zip");
        boolean ok = expandZip(zipfile, tempDir);
        zipfile.delete();
        progress += 0.055555582f;
        if (!ok || state == STATE_CANCELLED) { // failed or cancelled
            while (!instance.compareAndSetState(state, STATE_IDLE)) {
            } // make sure state back to 0
            setStatus(6);
        } else {
            installUpdate();
        }
    }

    /**
     * Moves temp/UpdateN to updates/UpdateN with one rename, counting it as installed on success
     * and deleting the unpacked folder otherwise. While fetching, it starts the next download if
     * more updates are offered and 60 MB is free. Otherwise it stores 8 for a failed rename, 7
     * when space ran short with updates still offered, or 4, and then returns the state to idle.
     */
    public static void installUpdate() {
        Log.e("Updates","Update4");
        File fromDir = new File(tempDir, "Update"+(installedCount+1));
        File toDir = new File(updatesDir, "Update"+(installedCount+1));
        boolean ok = fromDir.renameTo(toDir);
        if (ok)
            installedCount++;
        else
            deleteRecursive(fromDir);

        if (ok && state == STATE_FETCHING && (installedCount < availableUpdates) && freeSpaceMb() >= 60) {
            downloadUpdate();
        } else {
            int status;
            if (!ok)
                status = 8;
            else
                status = (state == STATE_FETCHING && (installedCount < availableUpdates) && freeSpaceMb() < 60) ? 7 : 4;

            setStatus(status);
            while (!instance.compareAndSetState(state, STATE_IDLE)) {} // make sure state is 0
        }
    }


    /**
     * Free bytes on the updates folder's volume, in whole MiB by integer division: 62,914,560
     * bytes gives 60, just meeting the 60 MB threshold used elsewhere.
     */
    private static long freeSpaceMb() {
        File dir = TarotApp.getContext().getDir("updates", Context.MODE_PRIVATE);
        return dir.getFreeSpace()/1024L/1024L;
    }


    /**
     * Runs once, from startUpdate; the receiver hears every download-complete broadcast and
     * filters by downloadId itself.
     */
    private static void initDownloads() {
        Context ctx = TarotApp.getContext();
        downloadManager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        ctx.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Refreshes progress while a download is pending: 1 once it has succeeded, otherwise bytes so
     * far over total, or 0 while the total is unknown. With 3 MB of 12 MB received, progress is
     * 0.25.
     */
    private static void queryDownloadProgress() {
        if (updateStatus == 2 && downloadId >= 0) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = downloadManager.query(query);
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                int total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                int soFar = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    progress = 1f;
                } else if (total > 0) {
                    progress = (float) soFar / (float) total;
                } else {
                    progress = 0;
                }
            }
            c.close();
        }
    }

    /**
     * First install step: sets code 2 and queues UpdateN.dat from the same server folder as the
     * status check; a sampler build with three installed, for example, fetches
     * updates/sampler/Update4.dat. Completion arrives through UpdateReceiver.
     */
    public static void downloadUpdate() {
        Log.e("Updates", "Update1");
        setStatus(2);

        String url = TarotApp.getSetting("baseURL") + "updates/" + (TarotApp.isSampler ? "sampler" : "reader") + (betaBuild ? "-beta" : "") + "/Update" + (installedCount + 1) + ".dat";
        enqueueDownload(url, "Update"+(installedCount + 1) + ".dat");
    }


    /**
     * Atomic test-and-set of the static state, locked on the instance; every call in these files
     * goes through the one shared instance, so all swaps use the same lock.
     */
    public synchronized boolean compareAndSetState(int expectState, int setState) {
        if (state == expectState) {
            state = setState;
            return true;
        }
        return false;
    }
}
