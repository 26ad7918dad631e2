/*
 * Drives SimilarImagesCleanActivity end to end under Robolectric with the native OpenCV library.
 * Each test writes synthetic JPEGs into DCIM/Camera with shot(), optionally with an EXIF original
 * date relative to base, then starts the screen. AsyncTask work is queued on a
 * PausedExecutorService and runs only at background.runAll(). Main-looper messages run only when
 * idle() advances the paused looper, so helpers must go in order: frame first, then the background
 * work, then delivery of its results. Assertions read the adapter's groups, the summary text,
 * toolbar menu items, grid view holders, and the static scanTask and cleanTask fields, which
 * become null once the screen has handled the end of its work.
 */
package com.ralrobex.master.all.similarimagescleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralrobex.master.all.AppPrefs;
import com.ralrobex.master.all.R;
import com.ralrobex.master.all.utils.ImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/** Scans JPEGs the test writes (with EXIF dates) through the real screen, then selects, previews and cleans. */
@RunWith(RobolectricTestRunner.class)
public class SimilarImagesCleanActivityTest {
    /**
     * One hour in milliseconds, the unit for the time offsets passed to shot().
     */
    private static final long HOUR = 3600_000L;
    /**
     * The EXIF date-time layout. shot() formats base plus an offset with it, and setUp parses the
     * fixed start time with it.
     */
    private static final SimpleDateFormat EXIF = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    /**
     * Epoch milliseconds of the fixed start time. Every EXIF date a test writes is base plus an
     * offset.
     */
    private long base;
    /**
     * The folder every test writes its shots into. The scan finds files there.
     */
    private File camera;
    /**
     * Replaced whenever a helper or test starts a new instance of the screen.
     */
    private SimilarImagesCleanActivity activity;
    /** The AsyncTasks' executor, run when the test says: a scan takes longer than the screen's first frame. */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        // The native library must load before shot() can draw or encode. initDebug returns false
        // if it cannot load.
        assertTrue(OpenCVLoader.initDebug());
        // Sends AsyncTask work into background, so no scan or clean runs until a test calls
        // runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
        camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // mkdirs returns false when the folder already exists, so this also requires each test to
        // start without it.
        assertTrue(camera.mkdirs());
        // Parsed in the default time zone. The header date check in the first test relies on the
        // same zone.
        base = EXIF.parse("2023:05:01 10:00:00").getTime();
    }

    /** Random lines from seed; variant != 0 adds one small mark, as a second shot of the scene. */
    private File shot(String name, long seed, int variant, Long time) throws Exception {
        // 400 rows by 300 columns, three 8-bit channels, filled mid grey. Line points below
        // therefore use x in 0..299 and y in 0..399.
        Mat m = new Mat(400, 300, CvType.CV_8UC3, new Scalar(120, 120, 120));
        // The same seed draws the same 80 lines, so shots that share a seed share a scene.
        // Different seeds give unrelated scenes.
        Random r = new Random(seed);
        // Line thickness is 1 + nextInt(4), so 1 to 4 pixels.
        for (int i = 0; i < 80; i++) {
            Imgproc.line(m, new Point(r.nextInt(300), r.nextInt(400)), new Point(r.nextInt(300), r.nextInt(400))
                    , new Scalar(r.nextInt(256), r.nextInt(256), r.nextInt(256)), 1 + r.nextInt(4));
        }
        // The filled dot has radius 8 and sits at x = 40 × variant. Variant 1 puts it at (40, 40)
        // and variant 2 at (80, 40). OpenCV orders Scalar channels BGR, so (0, 0, 255) is red.
        if (variant != 0) {
            Imgproc.circle(m, new Point(40 * variant, 40), 8, new Scalar(0, 0, 255), -1);
        }
        File f = new File(camera, name);
        assertTrue(Imgcodecs.imwrite(f.getPath(), m));
        // A null time leaves the JPEG with no EXIF original date.
        if (time != null) {
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, EXIF.format(base + time));
            exif.saveAttributes();
        }
        return f;
    }

    /**
     * Advances the paused main looper by 500 ms, running every message due in that span, including
     * delayed ones.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Starts the screen as the home tool does, shows it while the scan waits (as on a device), then scans. */
    private void scan() {
        // By this point startScan has already run the scan on the test thread. This idle delivers
        // its result to the screen.
        startScan();
        idle();
        assertNull("scan did not finish", SimilarImagesCleanActivity.scanTask);
    }

    private void startScan() {
        // setup() takes the screen through create, start, resume and visible. The scan it starts
        // is only queued.
        activity = Robolectric.buildActivity(SimilarImagesCleanActivity.class).setup().get();
        // The first frame is laid out before any background work runs.
        idle();
        // Runs the queued scan synchronously. Its progress and result are posted to the main
        // looper, not delivered yet.
        background.runAll();
    }

    /**
     * Compares by file name as a set, so the order of images inside a group does not matter.
     */
    private Set<String> group(int g) {
        Set<String> names = new HashSet<>();
        for (SimilarImagesScanTask.SimilarFileInfo info : activity.adapter.getGroups().get(g)) {
            names.add(new File(info.path).getName());
        }
        return names;
    }

    private String summary() {
        return activity.summaryText.getText().toString();
    }

    /**
     * Adapter positions include a header for each group. In the first group, position 0 is the
     * header and position n + 1 is child n, so cell(2) is child 1.
     */
    private ImageViewHolder cell(int position) {
        RecyclerView rv = activity.findViewById(R.id.similar_photo_rcv);
        return (ImageViewHolder) rv.findViewHolderForAdapterPosition(position);
    }

    /**
     * The byte size the scan recorded for a child of the first group. Expected summary texts are
     * built from it.
     */
    private long size(int child) {
        return activity.adapter.getGroups().get(0).get(child).size;
    }

    /**
     * Fails if the item is absent. performIdentifierAction returns true only when the item is
     * handled; the idle then lets the screen refresh.
     */
    private void menu(int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(id));
        assertTrue(menu.performIdentifierAction(id, 0));
        idle();
    }

    /**
     * Checks presence, not visibility: the tests expect select_all and select_none to leave the
     * menu when they would change nothing.
     */
    private boolean inMenu(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id) != null;
    }

    @Test
    public void scanGroupsNearShotsUnderTheirDateAndCount() throws Exception {
        // a and b share a scene one hour apart, and b differs only by the dot, so they group. c is
        // another scene. d repeats a's scene 48 hours later, outside the window.
        shot("a.jpg", 1, 0, 0L);
        shot("b.jpg", 1, 1, HOUR);
        shot("c.jpg", 2, 0, HOUR / 2);
        shot("d.jpg", 1, 0, 48 * HOUR);
        startScan();
        // Runs only the first posted message, so the summary can be caught showing the path of the
        // file being read.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the first progress: the file being read
        assertTrue(summary().startsWith(camera.getPath()));
        idle();
        assertEquals(1, activity.adapter.getGroups().size());
        assertEquals(Set.of("a.jpg", "b.jpg"), group(0));
        RecyclerView rv = activity.findViewById(R.id.similar_photo_rcv);
        assertEquals(View.VISIBLE, rv.getVisibility());
        String date = LocalDate.of(2023, 5, 1).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM));
        GroupViewHolder header = (GroupViewHolder) rv.findViewHolderForAdapterPosition(0);
        // The header shows the group's date in the locale's medium style, followed by its image
        // count in brackets.
        assertEquals(date + "(2)", header.dateText.getText().toString());
        // Two images give positions 0 to 2: the header and two cells. The last cell must be laid
        // out.
        assertNotNull(cell(2));
        // Nothing is selected after a scan, so the summary formats a size of 0.
        assertEquals(activity.getString(R.string.pc_summary_fmt, ImageUtils.formatSize(0)), summary());
        assertEquals(View.VISIBLE, activity.cleanButton.getVisibility());
    }

    /** The 24-hour window, the EXIF date a JPEG needs, the threshold from settings and the empty state. */
    @Test
    public void windowDateAndThresholdRules() throws Exception {
        // p and q are 24 h − 1 s apart, so inside the window. nodate.jpg has a scene like p's but
        // no EXIF date. r and s are exactly 24 h apart (400 h and 424 h), so they do not group.
        shot("p.jpg", 3, 0, 0L);
        shot("q.jpg", 3, 1, 24 * HOUR - 1000);
        shot("nodate.jpg", 3, 2, null);
        shot("r.jpg", 4, 0, 400 * HOUR);
        shot("s.jpg", 4, 1, 424 * HOUR);
        scan();
        assertEquals(1, activity.adapter.getGroups().size());
        assertEquals(Set.of("p.jpg", "q.jpg"), group(0));

        // The same files with the threshold set to 100 form no group.
        AppPrefs.setSimilarImagesThreshold(activity, 100);
        // scan() builds a new screen, so the changed setting is read on this run.
        scan();
        assertTrue(activity.adapter.getGroups().isEmpty());
        assertEquals(View.VISIBLE, activity.emptyIcon.getVisibility());
        assertEquals(activity.getString(R.string.picture_boom_health_excellent), summary());
        // The clean button is INVISIBLE, not GONE, when nothing is found.
        assertEquals(View.INVISIBLE, activity.cleanButton.getVisibility());
    }

    /** Binary ORB descriptors compared by Hamming distance: a smaller copy of a shot counts as similar at 8 %. */
    @Test
    public void smallerCopyOfAShotIsSimilar() throws Exception {
        Mat small = new Mat();
        // Size takes width first, so this is 240 × 320, 0.8 of the 300 × 400 original, saved as
        // b.jpg one hour later.
        Imgproc.resize(Imgcodecs.imread(shot("a.jpg", 4, 0, 0L).getPath()), small, new Size(240, 320));
        File copy = new File(camera, "b.jpg");
        assertTrue(Imgcodecs.imwrite(copy.getPath(), small));
        ExifInterface exif = new ExifInterface(copy.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, EXIF.format(base + HOUR));
        exif.saveAttributes();
        AppPrefs.setSimilarImagesThreshold(RuntimeEnvironment.getApplication(), 8);
        scan();
        assertEquals(1, activity.adapter.getGroups().size());
        assertEquals(Set.of("a.jpg", "b.jpg"), group(0));
    }

    @Test
    public void checkAndMenuSelectAndSumSelection() throws Exception {
        // One scene with no dot, the dot at x 40 and the dot at x 80, each an hour apart, gives
        // one group of three.
        shot("a.jpg", 5, 0, 0L);
        shot("b.jpg", 5, 1, HOUR);
        shot("c.jpg", 5, 2, 2 * HOUR);
        scan();
        assertEquals(3, activity.adapter.getGroups().get(0).size());
        assertTrue(inMenu(R.id.select_all));
        assertFalse(inMenu(R.id.select_none));
        // Tapping the check icon of position 2 selects child 1 without opening a preview.
        cell(2).checkIcon.performClick();
        idle();
        assertTrue(activity.adapter.getGroups().get(0).get(1).selected);
        assertEquals(View.VISIBLE, cell(2).selectionMask.getVisibility());
        assertEquals(View.INVISIBLE, cell(1).selectionMask.getVisibility());
        // The selection summary sums the sizes of the selected children only.
        assertEquals(activity.getString(R.string.pc_clean_selection_fmt, ImageUtils.formatSize(size(1))), summary());

        menu(R.id.select_all);
        assertFalse(inMenu(R.id.select_all));
        assertTrue(activity.adapter.isAllSelected());
        assertEquals(View.VISIBLE, cell(1).selectionMask.getVisibility());
        menu(R.id.select_none);
        assertFalse(inMenu(R.id.select_none));
        assertTrue(activity.adapter.isNoneSelected());
        assertEquals(activity.getString(R.string.pc_clean_selection_fmt, ImageUtils.formatSize(0)), summary());
        // Inverting from none selects every child except the first, as the list below asserts.
        menu(R.id.invert_selection);
        // A partial selection keeps both select_all and select_none in the menu.
        assertTrue(inMenu(R.id.select_all) && inMenu(R.id.select_none));
        List<Boolean> selected = new ArrayList<>();
        for (SimilarImagesScanTask.SimilarFileInfo info : activity.adapter.getGroups().get(0)) {
            selected.add(info.selected);
        }
        assertEquals(List.of(false, true, true), selected);
        assertEquals(View.INVISIBLE, cell(1).selectionMask.getVisibility());
        assertEquals(activity.getString(R.string.pc_clean_selection_fmt, ImageUtils.formatSize(size(1) + size(2))), summary());
    }

    @Test
    public void cellTapPreviewsGroupAndSliderToggleUpdatesGrid() throws Exception {
        shot("a.jpg", 6, 0, 0L);
        shot("b.jpg", 6, 1, HOUR);
        scan();
        // The second image's path. The matching preview page is found by this path later.
        String path = activity.adapter.getGroups().get(0).get(1).path;
        // Tapping the cell body, not its check icon, opens the preview of its group.
        cell(2).itemView.performClick();
        idle();
        FrameLayout preview = activity.findViewById(R.id.preview_fl);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The slider holds a ViewPager as its first child.
        ViewPager pager = (ViewPager) ((ViewGroup) preview.findViewById(R.id.imageSlider)).getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        // The pager opens at 1, the tapped image's index in its group.
        assertEquals(1, pager.getCurrentItem());
        View page = null;
        // The pager only holds the pages it has created, so the page is found by its title text
        // rather than by index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView title = pager.getChildAt(i).findViewById(R.id.my_text_view);
            if (path.equals(title.getText().toString())) {
                page = pager.getChildAt(i);
            }
        }
        // Tapping a preview page toggles that image's selection, just as its check icon does.
        page.performClick();
        idle();
        assertTrue(activity.adapter.getGroups().get(0).get(1).selected);
        assertEquals(View.VISIBLE, cell(2).selectionMask.getVisibility());
        assertEquals(activity.getString(R.string.pc_clean_selection_fmt, ImageUtils.formatSize(size(1))), summary());

        // Back with the preview open closes the preview and removes its pages, while the screen
        // stays open.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(View.INVISIBLE, preview.getVisibility());
        assertEquals(0, preview.getChildCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cleanDeletesSelectedOrSaysNothingSelected() throws Exception {
        File a = shot("a.jpg", 7, 0, 0L);
        File b = shot("b.jpg", 7, 1, HOUR);
        scan();
        // With nothing selected, cleaning starts no task, queues nothing and deletes nothing. It
        // only shows a message somewhere inside main_content.
        activity.cleanButton.performClick();
        idle();
        assertNull(SimilarImagesCleanActivity.cleanTask);
        assertFalse(background.hasQueuedTasks());
        assertTrue(a.exists() && b.exists());
        assertTrue(hasText(activity.findViewById(R.id.main_content), activity.getString(R.string.msg_nothing_select)));

        File doomed = new File(activity.adapter.getGroups().get(0).get(1).path);
        long freed = doomed.length();
        // Only child 1 is selected when the clean starts.
        cell(2).checkIcon.performClick();
        activity.cleanButton.performClick();
        idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.select_all, 0);
        // select_all ran before the queued clean executed. The freed size must still match the
        // single file selected when cleaning started.
        background.runAll();
        idle();
        assertNull("clean did not finish", SimilarImagesCleanActivity.cleanTask);
        assertFalse(doomed.exists());
        // Exactly one of the two shots is left on disk.
        assertEquals(1, (a.exists() ? 1 : 0) + (b.exists() ? 1 : 0));
        assertEquals(activity.getString(R.string.result_photo_boom, ImageUtils.formatSize(freed)), summary());
        assertEquals(View.VISIBLE, activity.emptyIcon.getVisibility());
        assertEquals(3, activity.state);
    }

    @Test
    public void imageThatCannotBeDeletedStaysListedAndSelected() throws Exception {
        shot("a.jpg", 7, 0, 0L);
        shot("b.jpg", 7, 1, HOUR);
        scan();
        File locked = new File(activity.adapter.getGroups().get(0).get(1).path);
        // It becomes a folder with a file in it, which delete() refuses.
        assertTrue(locked.delete() && new File(locked, "x").mkdirs());
        menu(R.id.select_all);
        activity.cleanButton.performClick();
        background.runAll();
        idle();
        assertEquals(4, activity.state);
        // Only the undeletable file remains, in a group of one, still selected, so select_none
        // stays available.
        assertEquals(1, activity.adapter.getGroups().get(0).size());
        assertEquals(locked.getPath(), activity.adapter.getGroups().get(0).get(0).path);
        assertTrue(activity.adapter.isAllSelected());
        assertTrue(inMenu(R.id.select_none));
    }

    @Test
    public void screenOpenedAgainKeepsItsScanWhenTheOldOneEnds() throws Exception {
        // This first screen's scan is replaced by the second screen's.
        Robolectric.buildActivity(SimilarImagesCleanActivity.class).setup();
        // The first screen's scan is cancelled by the second, and its end reaches the first screen.
        activity = Robolectric.buildActivity(SimilarImagesCleanActivity.class).setup().get();
        // The second screen's task, captured before the first screen's cancelled scan ends on the
        // next idle.
        SimilarImagesScanTask task = SimilarImagesCleanActivity.scanTask;
        idle();
        // Cancel stops this screen's own scan but leaves the screen open.
        activity.cancelButton.performClick();
        assertFalse(activity.isFinishing());
        assertTrue(task.isCancelled());
    }

    @Test
    public void restoredAfterTheProcessDiedScansAgain() throws Exception {
        shot("a.jpg", 8, 0, 0L);
        shot("b.jpg", 8, 1, HOUR);
        // Killed while scanning: the static tasks went with the process.
        SimilarImagesCleanActivity.scanTask = null;
        SimilarImagesCleanActivity.cleanTask = null;
        Bundle saved = new Bundle();
        // A saved state of 0 marks a screen that was restored mid-scan.
        saved.putInt("state", 0);
        activity = Robolectric.buildActivity(SimilarImagesCleanActivity.class).setup(saved).get();
        idle();
        background.runAll();
        idle();
        // The restored screen ran a new scan and holds the group.
        assertEquals(1, activity.state);
        assertEquals(Set.of("a.jpg", "b.jpg"), group(0));
    }

    @Test
    public void rotationWhileCleaningKeepsTheFreedSize() throws Exception {
        shot("a.jpg", 9, 0, 0L);
        shot("b.jpg", 9, 1, HOUR);
        ActivityController<SimilarImagesCleanActivity> screen = Robolectric.buildActivity(SimilarImagesCleanActivity.class).setup();
        activity = screen.get();
        idle();
        background.runAll();
        idle();
        menu(R.id.select_all);
        // Both images' sizes, since select_all chose both.
        long freed = size(0) + size(1);
        activity.cleanButton.performClick();
        // The clean is queued, not run, when the screen is recreated. The new instance must still
        // report the size freed by work started in the old one.
        activity = screen.recreate().get();
        background.runAll();
        idle();
        assertEquals(3, activity.state);
        assertEquals(activity.getString(R.string.result_photo_boom, ImageUtils.formatSize(freed)), summary());
    }

    /**
     * Depth-first search for a TextView whose text equals text exactly. It finds a message without
     * knowing which view shows it.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
