import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class BookmarkController implements Runnable, CommandListener {

    public CharCodec navigator;
    private final Command importCommand = new Command(AppState.getText(18), Command.OK, 1);
    private final Command cancelCommand = new Command(AppState.getText(1), Command.BACK, 0);
    private final Command nextPageCommand = new Command(AppState.getText(325), Command.SCREEN, 0);
    private final Command previousPageCommand = new Command(AppState.getText(326), Command.SCREEN, 0);
    private final Command stopCommand = new Command(AppState.getText(1), Command.SCREEN, 0);

    private Vector links;
    private List pageList;
    private int pageStart;
    private int pageEnd;
    private int linkCount;
    private boolean[] selected;
    private boolean cancelled;
    public int imageMode;
    private short[] imageIndexes;
    public static boolean appendMode;
    public static Object waitLock = new Object();
    private int pendingTask;
    private byte retryCount;
    private Thread worker;

    private void exportBookmarks(Vector items) {
        AppState.prepare();
        showWaitMessage(AppState.concat(AppState.getText(327), AppState.getText(328)));
        items = buildBookmarkHtml(items);
        if (items != null && !items.isEmpty()) {
            if (imageIndexes != null && imageIndexes.length != 0) {
                int size = items.size();
                showWaitMessage(AppState.getText(329));
                StringBuffer sb = new StringBuffer(0);
                if (writeData(items.elementAt(size - 1), sb.append(navigator.basePath()).append("bookmark").append(".htm").toString(), 1)) {
                    if (imageMode == 1) {
                        for (int x = 0; x < size - 1; x++) {
                            if (cancelled) {
                                MainMidlet.instance.refresh();
                                navigator.fail();
                                return;
                            }
                            int fileId = imageIndexes[x];
                            if (fileId != 0) {
                                sb.setLength(0);
                                showWaitMessage(sb.append(AppState.getText(330)).append(Integer.toString(x + 1)).append('/').append(Integer.toString(size - 1)).toString());
                                sb.setLength(0);
                                writeData(items.elementAt(x), sb.append(navigator.basePath()).append(fileId).append(".png").toString(), 2);
                            }
                        }
                    }
                    MainMidlet.instance.setReady(false, MainMidlet.instance.runner);
                    navigator.succeed();
                    MainMidlet.instance.showMessage(26189);
                } else {
                    MainMidlet.instance.setBusy(false, MainMidlet.instance.runner);
                    navigator.fail();
                }
                MainMidlet.instance.refresh();
            } else {
                MainMidlet.instance.refresh();
                navigator.fail();
            }
        } else {
            MainMidlet.instance.refresh();
            navigator.fail();
        }
    }

    private Vector buildBookmarkHtml(Vector items) {
        int total;
        if (items != null && !items.isEmpty()) {
            total = items.size();
            Vector imageStore = new Vector(0);
            StringBuffer[] chunks = new StringBuffer[total + 2];
            chunks[0] = new StringBuffer("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n<!--This is generated file from Opera Mini mod v.3.12.\nIt will be read and overwritten.\nDo Not Edit! -->\n<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n<DL><P>\n");
            chunks[chunks.length - 1] = (new StringBuffer()).append("</DL><P>");
            int imageCount = 0;
            imageIndexes = new short[total];

            try {
                for (int i = 0; i < total; i++) {
                    if (cancelled) {
                        return null;
                    }

                    chunks[i + 1] = new StringBuffer("<DT><img src=\"");
                    Object[] record = (Object[]) items.elementAt(i);
                    if (!ScreenHelper.isBlank(record)) {
                        String entryKey = ((String) record[0]).startsWith("0/") || ((String) record[0]).startsWith("1/") ? ((String) record[0]).substring(2) : (String) record[0];
                        String entryTitle = (String) record[1];
                        byte[] imageData = (byte[]) record[2];
                        if (imageData == null || imageData.length <= 0) {
                            imageData = null;
                        }

                        Byte entryFlag = (Byte) record[3];
                        if (entryFlag.byteValue() == 4) {
                            entryKey = "op:bkmfolder";
                        }

                        String entryFolder = (String) record[4];
                        imageStore.addElement(imageData);
                        if (entryFlag.byteValue() != 4) {
                            imageCount++;
                            if (imageMode == 1 && imageData != null) {
                                chunks[i + 1].append(imageCount).append(".png");
                                imageIndexes[i] = (short) imageCount;
                            } else if (imageMode == 2 && imageData != null) {
                                chunks[i + 1].append("data:image/png;base64,").append(new String(AppState.toBase64(imageData, 0, imageData.length)));
                                imageIndexes[i] = 0;
                            }
                        } else {
                            imageIndexes[i] = 0;
                        }

                        chunks[i + 1].append('"').append(" alt=\"\" width=\"12\" height=\"12\" /><A HREF=\"").append(entryKey).append("\">").append(entryTitle).append("</A>").append("<PARAM NAME=\"fav\" VALUE=\"").append(entryFlag).append(':').append(entryFolder).append("\">").append('\n');
                    } else {
                        imageStore.addElement(null);
                        imageIndexes[i] = 0;
                        chunks[i + 1].setLength(0);
                    }
                }

                imageStore.addElement(chunks);
                items = imageStore;
            } catch (Throwable e) {
                items = null;
            }
        } else {
            items = null;
        }

        return items;
    }

    private boolean writeData(Object payload, String path, int type) {
        AppState.stores[MainMidlet.instance.runner.storeIndex].load(path);
        StringBuffer message = new StringBuffer(0);
        StringBuffer progress = new StringBuffer(0);
        if (type == 1) {
            StringBuffer[] parts = (StringBuffer[]) payload;
            int count = parts.length;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            for (int i = 0; i < count; i++) {
                message.setLength(0);
                progress.setLength(0);
                showWaitMessage(message.append(AppState.getText(329)).append(i != 0 && i != count - 1 ? progress.append(Integer.toString(i)).append('/').append(count - 2).toString() : "").toString());
                char[] chars = parts[i].toString().toCharArray();
                byte[] buffer = new byte[AppState.encode(chars, 0, chars.length, null, 0, true)];
                AppState.encode(chars, 0, chars.length, buffer, 0, false);

                try {
                    dos.write(buffer);
                } catch (IOException e) {
                    return false;
                }
            }

            AppState.stores[MainMidlet.instance.runner.storeIndex].store(baos.toByteArray());
        } else {
            byte[] data = (byte[]) payload;
            if (data != null && data.length > 0) {
                AppState.stores[MainMidlet.instance.runner.storeIndex].store(data);
            }
        }

        MainMidlet.instance.refresh();
        return true;
    }

    public BookmarkController(CharCodec navigator) {
        this.navigator = navigator;
    }

    public final void scheduleTask(int task) {
        if (worker == null) {
            pendingTask = task;
            cancelled = false;
            MainMidlet.instance.addCommand(stopCommand);
            worker = AppState.startThread(this);
        }
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd == importCommand) {
            int index;
            saveSelection();
            Vector chosen = new Vector(linkCount);
            for (index = 0; index < linkCount; ++index) {
                if (!selected[index]) continue;
                Object[] entry = new Object[5];
                entry[0] = ((String[]) links.elementAt(index))[0];
                entry[1] = ((String[]) links.elementAt(index))[1];
                entry[2] = null;
                entry[3] = new Byte((byte) 0);
                entry[4] = AppState.bookmarkModel.folderPath;
                chosen.addElement(entry);
            }
            selected = null;
            AppState.show(MainMidlet.instance);
            importBookmarks(chosen, true);
        } else if (cmd == cancelCommand) {
            AppState.show(MainMidlet.instance);
        } else if (cmd == nextPageCommand) {
            saveSelection();
            pageStart += 25;
            showPage();
        } else if (cmd == previousPageCommand) {
            saveSelection();
            pageStart -= 25;
            showPage();
        } else if (cmd == stopCommand) {
            cancelled = true;
            if (worker != null) {
                worker.setPriority(Thread.MIN_PRIORITY);
                worker = null;
            }
            AppState.show(MainMidlet.instance);
        }
    }

    private void showPage() {
        linkCount = links.size();
        pageEnd = AppState.clampIndex(pageStart + 25, linkCount);
        pageList = new List("", List.MULTIPLE);
        StringBuffer sb = new StringBuffer();
        for (int x = pageStart; x < pageEnd; ++x) {
            Object[] entry = (Object[]) links.elementAt(x);
            String linkAddress = AppState.displayName((String) entry[0], false);
            String linkTitle = (String) entry[1];
            sb.setLength(0);
            pageList.append(sb.append(linkTitle).append(' ').append(linkAddress).toString(), null);
            pageList.setSelectedIndex(x - pageStart, selected[x]);
        }
        sb.setLength(0);
        pageList.setTitle(sb.append(pageStart + 1).append('-').append(pageEnd).append('/').append(linkCount).toString());
        pageList.addCommand(importCommand);
        pageList.addCommand(cancelCommand);
        if (pageEnd != linkCount) {
            pageList.addCommand(nextPageCommand);
        }
        if (pageStart != 0) {
            pageList.addCommand(previousPageCommand);
        }
        pageList.setCommandListener(this);
        AppState.show(pageList);
    }

    private void saveSelection() {
        for (int x = pageStart; x < pageEnd; ++x) {
            int y = x - pageStart;
            selected[x] = pageList.isSelected(y);
        }
    }

    // Returns decoded characters when format is 1, otherwise the raw bytes.
    private static Object readFile(String filePath, int format) {
        if (filePath == null || filePath.length() < 4) {
            return null;
        }
        AppState.stores[MainMidlet.instance.runner.storeIndex].load(filePath);
        if (!AppState.stores[MainMidlet.instance.runner.storeIndex].exists()) {
            return null;
        }
        int fileLength = (int) AppState.stores[MainMidlet.instance.runner.storeIndex].size();
        byte[] fileData = AppState.stores[MainMidlet.instance.runner.storeIndex].data();
        if (format == 1) {
            char[] charData = new char[fileLength];
            AppState.decode(fileData, 0, fileData.length, charData);
            return charData;
        }
        return fileData;
    }

    public final void loadBookmarks() {
        links = AppState.collectLines(0, MainMidlet.instance.runner.pageLoader, false, Integer.MAX_VALUE, null, false, false, false);
        pageStart = 0;
        if (links != null && !links.isEmpty()) {
            selected = new boolean[links.size()];
            linkCount = links.size();
            showPage();
        }
    }

    private static void importBookmarks(Vector imported, boolean overwrite) {
        if (imported == null || imported.isEmpty()) {
            return;
        }
        AppState.bookmarkModel.modified = true;
        AppState.bookmarkModel.reset();
        StringBuffer sb = new StringBuffer(0);
        if (overwrite || appendMode) {
            int count = imported.size();
            for (int i = 0; i < count; ++i) {
                Object[] bookmark = (Object[]) imported.elementAt(i);
                if (appendMode && !overwrite) {
                    sb.setLength(0);
                    bookmark[4] = sb.append(AppState.bookmarkModel.folderPath).append(bookmark[4] == null || ((String) bookmark[4]).length() <= 1 ? "" : ((String) bookmark[4]).substring(1)).toString();
                }
                AppState.bookmarkModel.entries.addElement(bookmark);
            }
        } else {
            AppState.bookmarkModel.entries = imported;
            AppState.bookmarkModel.folderPath = "/";
        }
        ScreenHelper.apply(AppState.bookmarkModel.entries, false);
        if (overwrite || !AppState.flatMode) {
            MainMidlet.instance.showMessage(97);
        }
    }

    // Parses a Netscape bookmark file: <A> gives the link, <IMG> the icon, <PARAM> the type and folder.
    private Vector parseBookmarks(char[] chars) {
        Object[] current;
        if (chars == null || chars.length == 0) {
            return null;
        }
        int length = chars.length;
        Vector entries = new Vector(0);
        StringBuffer href = new StringBuffer(0);
        StringBuffer title = new StringBuffer(0);
        StringBuffer source = new StringBuffer(0);
        StringBuffer sb = new StringBuffer(0);
        StringBuffer folder = new StringBuffer(0);
        current = new Object[5];
        current[0] = href.toString();
        current[1] = title.toString();
        current[2] = null;
        current[3] = new Byte((byte) 0);
        current[4] = folder.toString();
        for (int i = 0; i < length; ++i) {
            if (cancelled) {
                return null;
            }
            char c = chars[i];
            if (c == '\n' && href.length() != 0 && title.length() != 0) {
                if (((String) current[4]).length() == 0) {
                    current[4] = "/";
                }
                entries.addElement(current);
                title.setLength(0);
                href.setLength(0);
                source.setLength(0);
                folder.setLength(0);
                current = new Object[5];
                current[0] = href.toString();
                current[1] = title.toString();
                current[2] = null;
                current[3] = new Byte((byte) 0);
                current[4] = folder.toString();
            }
            if (c == '<') {
                switch (chars[i + 1]) {
                    case 'A':
                    case 'a':
                        if (chars[i + 2] != ' ' || chars[i + 3] == '\n') break;
                        while (chars[i] != '\"' && chars[i] != '\n') {
                            ++i;
                        }
                        while (chars[++i] != '\"' && chars[i] != '\n') {
                            href.append(chars[i]);
                        }
                        String refHref = href.toString();
                        current[0] = "op:bkmfolder".equals(refHref) ? AppState.getText(26210) : refHref;
                        while (chars[i] != '>') {
                            ++i;
                        }
                        while (chars[++i] != '<') {
                            title.append(chars[i]);
                        }
                        current[1] = title.toString();
                        break;
                    case 'I':
                    case 'i':
                        String imgSrc;
                        if (!startsWithAt(chars, "mg", i + 2)) break;
                        while (!startsWithAt(chars, "src", i) && chars[i + 3] != '\n') {
                            ++i;
                        }
                        while (chars[i] != '\"' && chars[i] != '\n') {
                            ++i;
                        }
                        while (chars[++i] != '\"' && chars[i] != '\n') {
                            source.append(chars[i]);
                        }
                        if ((imgSrc = source.toString()) == null || imgSrc.length() < 5) {
                            current[2] = null;
                            break;
                        }
                        showWaitMessage(sb.append(AppState.getText(471)).append(imgSrc).toString());
                        sb.setLength(0);
                        if (imgSrc.toLowerCase().startsWith("data:image/png;base64,")) {
                            try {
                                current[2] = AppState.fromBase64(imgSrc.substring(22).getBytes());
                            } catch (Throwable throwable) {
                            }
                        } else if (isInsideBase(imgSrc)) {
                            current[2] = (byte[]) readFile(sb.append(navigator.basePath()).append(imgSrc).toString(), 2);
                        } else {
                            current[2] = null;
                        }
                        sb.setLength(0);
                        showWaitMessage(AppState.getText(328));
                        break;
                    case 'P':
                    case 'p':
                        if (!startsWithAt(chars, "ar", i + 2)) break;
                        i = i + 15;
                        while (!startsWithAt(chars, "val", i) && chars[i + 3] != '\n') {
                            ++i;
                        }
                        i = i + 4;
                        while (chars[i] != '\"' && chars[i] != '\n') {
                            ++i;
                        }
                        current[3] = new Byte((byte) AppState.parseInt(String.valueOf(chars[++i]), 0));
                        if (chars[i + 1] == ':') {
                            ++i;
                            while (chars[++i] != '\"' && chars[i] != '\n') {
                                folder.append(chars[i]);
                            }
                            current[4] = folder.toString();
                        } else {
                            current[4] = "/";
                        }
                        if (!ScreenHelper.isBlank(current)) break;
                        current[3] = new Byte((byte) 0);
                        break;
                    default:
                }
            }
        }
        MainMidlet.instance.refresh();
        return entries;
    }

    private static boolean isInsideBase(String relative) {
        if (relative.startsWith("/") || relative.startsWith("\\")) {
            return false;
        }
        int start = 0;
        int length = relative.length();
        for (int i = 0; i <= length; i++) {
            if (i == length || relative.charAt(i) == '/' || relative.charAt(i) == '\\') {
                String segment = relative.substring(start, i).toLowerCase();
                if (segment.equals("..") || segment.equals("%2e%2e") || segment.equals(".%2e") || segment.equals("%2e.")) {
                    return false;
                }
                start = i + 1;
            }
        }
        return true;
    }

    private static boolean startsWithAt(char[] chars, String value, int offset) {
        return (chars[offset] == value.charAt(0) || chars[offset] == AppState.otherCase(value.charAt(0))) && (chars[offset + 1] == value.charAt(1) || chars[offset + 1] == AppState.otherCase(value.charAt(1)));
    }

    private static void showWaitMessage(String message) {
        MainMidlet.instance.setBusy(false, MainMidlet.instance.runner);
        waitLock = new Object();
        MainMidlet.instance.message = message;
        MainMidlet.instance.subtitle = AppState.concat(AppState.getText(332), "...");
        AppState.startThread(new ScheduledTask(99));
        try {
            synchronized (waitLock) {
                waitLock.wait(200L);
            }
        } catch (Exception exception) {
        }
        waitLock = null;
    }

    public static void notifyWaiter() {
        try {
            synchronized (waitLock) {
                waitLock.notify();
            }
        } catch (Exception exception) {
        }
    }

    public final void run() {
        try {
            if (pendingTask == 27) {
                Vector exportEntries;
                if (AppState.bookmarkModel.filtered) {
                    exportEntries = new Vector(AppState.bookmarkModel.entries.size());
                    for (int index = 0; index < AppState.bookmarkModel.entries.size(); ++index) {
                        Object[] entry = (Object[]) AppState.bookmarkModel.entries.elementAt(index);
                        if (entry == null || !AppState.bookmarkModel.selection.contains(entry)) continue;
                        if (!exportEntries.contains(entry)) {
                            exportEntries.addElement(entry);
                        }
                        if (CommandRunner.getType(entry) != 4) continue;
                        String folderPath = AppState.concat(AppState.bookmarkModel.folderPath, (String) entry[1]);
                        for (int innerIndex = 0; innerIndex < AppState.bookmarkModel.entries.size(); ++innerIndex) {
                            Object[] candidate = (Object[]) AppState.bookmarkModel.entries.elementAt(innerIndex);
                            if (!((String) candidate[4]).startsWith(folderPath) || exportEntries.contains(candidate)) continue;
                            exportEntries.addElement(candidate);
                        }
                    }
                } else {
                    exportEntries = AppState.bookmarkModel.entries;
                }

                exportBookmarks(exportEntries);
                AppState.bookmarkModel.reset();
            } else if (pendingTask == 28) {
                char[] bookmarkChars;
                String fileName = navigator.fileName;
                if (fileName.toLowerCase().endsWith(".htm")) {
                    AppState.bookmarkModel.modified = true;
                    AppState.prepare();
                    showWaitMessage(AppState.concat(AppState.getText(327), AppState.getText(331)));
                    if ((bookmarkChars = (char[]) readFile(AppState.concat(navigator.basePath(), fileName), 1)) == null) {
                        navigator.fail();
                    } else if (cancelled) {
                        navigator.fail();
                    } else {
                        Vector imported;
                        showWaitMessage(AppState.getText(328));
                        if ((imported = parseBookmarks(bookmarkChars)) == null) {
                            navigator.fail();
                        } else {
                            MainMidlet.instance.runner.visited = null;
                            MainMidlet.instance.runner.leftCommand = null;
                            importBookmarks(imported, false);
                            if (AppState.flatMode) {
                                MainMidlet.instance.runner.addSessionActions(false);
                            }
                            MainMidlet.instance.refresh();
                        }
                    }
                }
            }
        } catch (SecurityException exception) {
            MainMidlet.instance.showError(AppState.getText(284));
        } catch (Exception exception) {
            navigator.fail();
        } catch (OutOfMemoryError error) {
            AppState.prepare();
            if (++retryCount < 3 && (pendingTask == 27 || pendingTask == 28 && !appendMode)) {
                run();
            } else {
                if (MainMidlet.instance.runner != null && MainMidlet.instance.runner.pageLoader != null) {
                    MainMidlet.instance.runner.pageLoader.setStatus(9);
                }
                worker = null;
                return;
            }
        } finally {
            MainMidlet.instance.setReady(true, MainMidlet.instance.runner);
            MainMidlet.instance.removeCommand(stopCommand);
            appendMode = false;
        }
        worker = null;
        AppState.show(MainMidlet.instance);
    }
}
