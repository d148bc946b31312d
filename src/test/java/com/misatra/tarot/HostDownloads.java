/*
 * Wraps every query cursor from Robolectric's download manager. COLUMN_REASON comes from the
 * reasons map that the tests fill by download id, or 0 when none was set; COLUMN_STATUS reads as
 * usual; every other int column is read as a long and narrowed to int. AppTestBase's @Config
 * installs this shadow.
 */
package com.misatra.tarot;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.HashMap;
import java.util.Map;

// Robolectric's DownloadManager, with the failure reason that the host gives a download, and the
// sizes read with getInt as on a phone.
@Implements(DownloadManager.class)
public class HostDownloads extends ShadowDownloadManager {

    static final Map<Long, Integer> reasons = new HashMap<>();

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public int getInt(int column) {
                if (column == getColumnIndex(DownloadManager.COLUMN_REASON))
                    return reasons.getOrDefault(getLong(getColumnIndex(DownloadManager.COLUMN_ID)), 0);
                if (column == getColumnIndex(DownloadManager.COLUMN_STATUS))
                    return super.getInt(column);
                // The narrowing keeps only the low 32 bits of a larger value.
                return (int) getLong(column);
            }
        };
    }
}
