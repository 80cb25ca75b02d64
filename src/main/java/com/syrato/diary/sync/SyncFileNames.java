package com.syrato.diary.sync;

import com.syrato.diary.content.Background;
import com.syrato.diary.content.ContentItem;
import com.syrato.diary.content.DiaryPage;

import java.util.Locale;

public class SyncFileNames {

    public static String getBackgroundName(Background background) {
        return background.getName();
    }

    public static String getItemFileName(ContentItem item) {
        // Items of type 2 keep the name stored in their data; other items are named from the
        // timestamp, as in 1500000000000.html.
        if (item.getType() == 2) {
            return item.getData();
        }
        return String.format(Locale.US, "%d", item.getTime().getTime()) + ".html";
    }

    public static String getPageOrderName(DiaryPage diaryPage) {
        // Locale.US keeps ASCII digits whatever the device locale.
        return String.format(Locale.US, "%d", diaryPage.getDate().toInt());
    }

}
