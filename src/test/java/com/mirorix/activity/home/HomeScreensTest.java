/*
 * Runs the home area's screens end to end under Robolectric against a local StubServer that each
 * test signs in to through its verify-code login. Tests seed records and reimbursements with
 * direct HTTP posts through call, post, scan, record and submittedReimbursement. All of these send
 * the token that signIn stored in PrefKeys. Tests then build activities and fragments, tap their
 * views and check toasts, the next started intent, list contents and the server's log. Replies the
 * app waits on are awaited with waitFor, and the helpers at the end reach views in dialogs and
 * popups, set picker wheels and fire the refresh listeners directly.
 */
package com.mirorix.activity.home;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static app.net.MainLooperCalls.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.builder.ChainBuilder;
import app.net.MainLooperCalls;
import app.net.RetrofitFactory;
import app.ui.dialog.MsgDialog;
import app.util.CustomToast;
import app.util.PrefKeys;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mirorix.MainActivity;
import com.mirorix.R;
import com.mirorix.activity.home.export.ExportActivity;
import com.mirorix.activity.home.export.Export2Fragment;
import com.mirorix.activity.home.export.ExportEmailActivity;
import com.mirorix.bean.ItemAVTBean;
import com.mirorix.bean.ItemBXBean;
import com.mirorix.bean.InvoiceDetialsAddBean;
import com.mirorix.bean.camear.InvoiceContentBean;
import com.mirorix.bean.camear.InvoiceResultBean;
import com.mirorix.bean.camear.camearNumberBean.EventBusResultBean2;
import com.mirorix.bean.camear.camearNumberBean.InvoiceContentBean2;
import com.mirorix.bean.camear.camearNumberBean.InvoiceResultBean2;
import com.mirorix.camera.ReceiptCaptureActivity;
import com.google.android.material.tabs.TabLayout;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/** The home area's screens against the stand-in app server, signed in as one user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")   // tall enough for every row of these lists to be laid out
public class HomeScreensTest {
    /**
     * The account every test signs in as; the server's log names it as the creator of a
     * reimbursement made from the form.
     */
    static final String PHONE = "13800000001";
    /**
     * JUnit makes a new instance for each test method, so each test gets its own StubServer
     * object, started in signIn and stopped in stop.
     */
    final StubServer server = new StubServer();
    /**
     * The current month as a four-digit year, a dash and a two-digit month, passed to the search
     * screen as selectTime so it covers the month in which the seeded reimbursements were
     * submitted.
     */
    final String month = new SimpleDateFormat("yyyy-MM").format(new Date());

    @Before
    public void signIn() throws Exception {
        // Port 0 leaves the choice of port to the server, so baseUrl() is read only after start
        // and then handed to both Retrofit and post().
        server.start(0);
        // Set before any screen is built, so the requests the app's own screens make go to this
        // server rather than the default base URL.
        RetrofitFactory.setBaseUrl(server.baseUrl());
        // Installed before any screen exists and removed in stop(); tests use waitFor from the
        // same class whenever they need a reply.
        MainLooperCalls.install();
        server.setTimes(PHONE, 100);
        // Login takes two requests: this one asks for a code, and the next reads back the code the
        // server recorded for the phone and logs in with it; the reply's data is the token.
        call("app/login/get_verify_code.json", "userName", PHONE);
        String token = call("app/login/login_in_verifyCode.json", "userName", PHONE, "verifyCode", server.lastSms(PHONE)).getAsString();
        // Stored under the token key; post() reads it back through getToken for its token header,
        // so every seeding call acts as this user.
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getTokenKey(), token);
    }

    @After
    public void stop() {
        // Undone in the reverse order of signIn: the looper hook is removed first, then the server
        // is stopped.
        MainLooperCalls.uninstall();
        server.stop();
    }

    @Test
    public void reimbursementFormNeedsPersonAndVoucherThenCreatesItAndOpensCapture() throws Exception {
        // setup() takes the form through create, start and resume, so its views and click
        // listeners exist before the first tap.
        InvoiceBXInputActivity form = Robolectric.buildActivity(InvoiceBXInputActivity.class).setup().get();
        form.findViewById(R.id.btn_next).performClick();
        // An empty form fails on the name first; the voucher number is checked only once a name is
        // present.
        assertEquals("请输入报销人", CustomToast.toastText.getText().toString());
        ((EditText) form.findViewById(R.id.et_name)).setText("张三");
        form.findViewById(R.id.btn_next).performClick();
        assertEquals("请输入凭证号", CustomToast.toastText.getText().toString());
        // No log line starts with "reimbursement", so neither rejected tap reached the server.
        assertTrue(server.log().stream().noneMatch(l -> l.startsWith("reimbursement")));

        ((EditText) form.findViewById(R.id.et_voucher_number)).setText("V-1");
        form.findViewById(R.id.btn_next).performClick();
        // Creation waits on the server, so the form finishes only after the reply arrives; the
        // intent is read after that.
        waitFor(form::isFinishing);
        assertEquals(ReceiptCaptureActivity.class.getName(), nextScreen(form).getComponent().getClassName());
        // The id that the form stored in MainActivity's companion must be the same id the server
        // logged as created.
        assertTrue(server.log().contains("reimbursement " + MainActivity.Companion.getReimbursementId() + " created by " + PHONE));
    }

    @Test
    public void reimbursementDetailsSumInvoicesAndSubmitAfterConfirming() throws Exception {
        // The reply's data is the new reimbursement's id, which record uses to file both invoices
        // under it.
        String reim = call("app/reimbursement/upload_info.json", "name", "张三", "voucherNumber", "V-1").getAsString();
        record("12345678", "100.50", reim);
        record("12345679", "20.00", reim);
        Activity details = start(ReceipleBXDetailsActivity.class, "reimbursementId", reim);
        // The count is awaited first because both fields fill only after the details reply
        // arrives; the total is then 100.50 + 20.00 = 120.50.
        waitFor(() -> text(details, R.id.tv_totle_number).equals("2"));
        assertEquals("120.50", text(details, R.id.tv_totle));

        details.findViewById(R.id.iv_cobmit).performClick();
        // The submit tap only opens a confirmation dialog; nothing is sent until its yes button is
        // pressed.
        dialogButton(R.id.tv_yes).performClick();
        waitFor(details::isFinishing);
        assertTrue(server.log().contains("reimbursement " + reim + " submitted"));
    }

    @Test
    public void monthListPagesTodaysRecordsAndOpensOnesDetails() throws Exception {
        String first = record("52345678", "1.00", "");
        // One early record plus ten more gives eleven records today, one more than the first page
        // shows.
        for (int i = 0; i < 10; i++) {
            record("5334567" + i, "2.00", "");
        }
        HomeFragment home = listTab(mainScreen());
        Fragment page = home.getFragmentList().get(0);
        waitFor(() -> listedIds(page, R.id.recycler_view).size() == 10);   // page 1, newest first
        // Asking for the next page appends the eleventh, oldest record, so the first-made record
        // ends up at index 10.
        pullForMore(page.requireView());
        waitFor(() -> listedIds(page, R.id.recycler_view).size() == 11);
        assertEquals(first, listedIds(page, R.id.recycler_view).get(10));
        RecyclerView list = page.requireView().findViewById(R.id.recycler_view);
        // The first real row is the newest record, made moments ago, so its time reads as today.
        assertTrue(text(list.getChildAt(1), R.id.tv_time).startsWith("今天"));   // child 0: the month header
        // tapLater waits long enough that the list does not drop the tap as too close to an
        // earlier one.
        tapLater(list.getChildAt(1));
        Intent next = nextScreen(home.requireActivity());
        assertEquals(ReceiptDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The started intent carries the id of the first listed row, which is the record just
        // tapped.
        assertEquals(listedIds(page, R.id.recycler_view).get(0), next.getStringExtra("id"));
    }

    @Test
    public void scanResultShowsTheRecordAndVerifiesIt() throws Exception {
        // The record id returned by the upload is the actionId this screen loads.
        String id = record("62345678", "3.00", "");
        Activity result = start(UpReceiptDetailsActivity.class, "actionId", id);
        ViewGroup rows = result.findViewById(R.id.ll_content);
        waitFor(() -> rows.getChildCount() > 0);
        View date = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows are matched by the text of their key label; rows without a tv_key view are
            // passed over.
            if (rows.getChildAt(i).findViewById(R.id.tv_key) != null && text(rows.getChildAt(i), R.id.tv_key).equals("开票日期：")) {
                date = rows.getChildAt(i);
            }
        }
        date.findViewById(R.id.tv_value).performClick();
        // pick sets only the first wheel, the year, to last year and presses submit, so the date's
        // remaining parts come from the picker's defaults.
        pick(Calendar.getInstance().get(Calendar.YEAR) - 1);
        String picked = text(date, R.id.tv_value);
        assertTrue(picked.startsWith(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1)));
        // The row is a ChainBuilder whose data bean must hold the same text the row displays.
        assertEquals(picked, ((InvoiceDetialsAddBean) ((ChainBuilder) date).getData()).value);
        // The new date is saved on its own: the test waits for the server's latest edit line for
        // this record to contain it.
        waitFor(() -> lastEdit(id).contains(picked));
        result.findViewById(R.id.tv_verification).performClick();
        // Verification starts only after the dialog's center button confirms it.
        dialogButton(R.id.tv_center).performClick();
        // The repeat-check view is shown only once the verification reply is handled.
        waitFor(() -> result.findViewById(R.id.tv_repeat_check).getVisibility() == View.VISIBLE);
    }

    @Test
    public void searchListsSubmittedReimbursementsOfTheMonthMatchingTheText() throws Exception {
        // Two reimbursements are submitted this month, each holding one invoice, under different
        // names that share no characters.
        submittedReimbursement("张三", "22345678");
        submittedReimbursement("李四", "22345679");
        Activity search = start(BXSearchActivity.class, "selectTime", month);
        EditText text = search.findViewById(R.id.et_search);
        text.setText("李");
        // The search button is enabled for any non-empty text, whether a partial or a full name.
        assertTrue(search.findViewById(R.id.tv_search).isEnabled());
        text.setText("李四");
        assertTrue(search.findViewById(R.id.tv_search).isEnabled());
        text.setText("");
        // Clearing the text disables the button again.
        assertFalse(search.findViewById(R.id.tv_search).isEnabled());
        text.setText("李");
        // The keyboard's search action starts the query, just like the button would.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) ((RecyclerView) search.findViewById(R.id.rv)).getAdapter();
        // Only the second name contains the searched character, so exactly one row must come back,
        // and it must carry that name.
        waitFor(() -> adapter.getData().size() == 1 && ((ItemBXBean.ListBean) adapter.getData().get(0)).name.equals("李四"));
    }

    @Test
    public void recordDetailsShowTheInvoiceAndSendFeedback() throws Exception {
        String id = record("32345678", "8.00", "");
        Activity details = start(ReceiptDetailsActivity.class, "id", id);
        // The duplicate count of "0" is awaited, which also shows that the details reply has been
        // applied.
        waitFor(() -> text(details, R.id.tv_duplicate_number).equals("0"));   // no other record has its number
        assertTrue(((ViewGroup) details.findViewById(R.id.ll_content)).getChildCount() > 0);
        details.findViewById(R.id.tv_verification).performClick();
        dialogButton(R.id.tv_center).performClick();
        // The state panel appears only after the confirmed verification reply; the server logs the
        // result as 0 for this record.
        waitFor(() -> details.findViewById(R.id.ll_verification_state).getVisibility() == View.VISIBLE);
        assertTrue(server.log().contains("verified record " + id + ": 0"));

        details.findViewById(R.id.tv_doubt).performClick();
        ((EditText) details.findViewById(R.id.et_doubt)).setText("金额不对");
        // Like verification, sending feedback needs the dialog's confirm before the request goes
        // out and the screen finishes.
        details.findViewById(R.id.btn_submit).performClick();
        dialogButton(R.id.tv_center).performClick();
        waitFor(details::isFinishing);
        assertTrue(server.log().contains("feedback on record " + id + ": 金额不对"));
    }

    @Test
    public void exportListsTheRangeOnceAndSendsTheCheckedOnesToAValidAddress() throws Exception {
        // The reimbursement's own invoice counts as one of today's records, so it, the eight from
        // the loop and a and b make eleven.
        String reim = submittedReimbursement("张三", "42345670");
        for (int i = 1; i < 9; i++) {
            record("4334567" + i, "1.00", "");
        }
        String a = record("42345678", "1.00", ""), b = record("42345679", "2.00", "");   // 11 records today
        FragmentActivity export = Robolectric.buildActivity(ExportActivity.class).setup().get();
        RecyclerView list = export.findViewById(R.id.recycler_view);
        // The adapter may be set before the data arrives, so the wait is on both the adapter and
        // the count.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 11);
        // The load-more listener is fired and the looper drained; the count must stay at 11, so
        // the range is not appended a second time.
        pullForMore(export.findViewById(android.R.id.content));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, list.getAdapter().getItemCount());
        // Select-all checks every row, so the next button has records to pass on to the email
        // screen.
        export.findViewById(R.id.cb_all).performClick();
        export.findViewById(R.id.btn_next_button).performClick();
        Intent next = nextScreen(export);
        assertEquals(ExportEmailActivity.class.getName(), next.getComponent().getClassName());

        ((TabLayout) export.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // The second tab shows Export2Fragment, the submitted reimbursements, with one row.
        View reims = fragment(export.getSupportFragmentManager(), Export2Fragment.class).requireView();
        RecyclerView reimList = reims.findViewById(R.id.recycler_view);
        waitFor(() -> reimList.getAdapter() != null && reimList.getAdapter().getItemCount() == 1);
        reims.findViewById(R.id.btn_next_button).performClick();
        // With nothing selected, next only shows a toast and starts nothing.
        assertEquals("还未选中任何条目", CustomToast.toastText.getText().toString());
        reimList.getChildAt(0).performClick();
        // Spaced out from the row tap so that the button tap is not ignored.
        tapLater(reims.findViewById(R.id.btn_next_button));
        Intent reimExport = nextScreen(export);
        // For reimbursements the export intent carries type "1" and the selected ids, here just
        // the one reimbursement.
        assertEquals("1", reimExport.getStringExtra("type"));
        assertEquals(reim, reimExport.getStringExtra("ids"));

        // The email screen is built from the records intent captured earlier, so it sends the
        // eleven checked records.
        Activity email = Robolectric.buildActivity(ExportEmailActivity.class, next).setup().get();
        ((EditText) email.findViewById(R.id.et_email)).setText("not-an-address");
        email.findViewById(R.id.btn_send_email).performClick();
        // A text without the shape of an address is rejected with a toast before anything is sent.
        assertEquals("请填写正确的邮箱", CustomToast.toastText.getText().toString());
        ((EditText) email.findViewById(R.id.et_email)).setText("me@example.com");
        Thread.sleep(1000);   // the button ignores a second tap within a second
        email.findViewById(R.id.btn_send_email).performClick();
        // A MsgDialog appears when the server replies that the mail was sent.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MsgDialog);   // 发送成功
        boolean found = false;   // the outbox folder is shared with other tests' servers
        try (Stream<java.nio.file.Path> sent = Files.list(server.outbox())) {
            // The cast turns the stream's iterator into an Iterable so it can run in a for-each;
            // try-with-resources closes the directory listing afterwards.
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) sent::iterator) {
                String csv = Files.readString(file);
                // A file counts only if it has a line starting with a's id and a line starting
                // with b's id, each followed by a comma; |= keeps a match from any earlier file.
                found |= csv.contains("\n" + a + ",") && csv.contains("\n" + b + ",");
            }
        }
        assertTrue(found);
    }

    @Test
    public void recentRecordsShowTheEmptyViewThenReloadAfterAScanAndOpenDetails() throws Exception {
        MainActivity main = mainScreen();
        View index = fragment(main.getSupportFragmentManager(), IndexFragment.class).requireView();
        // Draining the looper lets the first, empty load finish, so the empty view must now be
        // showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, index.findViewById(R.id.include_emput).getVisibility());

        record("82345678", "1.00", "");
        String newest = record("82345679", "2.00", "");
        // Only contentBean.actionId is filled in, and that is what the screen opened from the
        // event receives.
        InvoiceResultBean2 scanned = new InvoiceResultBean2();   // what the single scan posts
        scanned.contentBean = new InvoiceContentBean2();
        scanned.contentBean.actionId = newest;
        EventBusResultBean2 event = new EventBusResultBean2();
        // With type 3 and one result in the list, MainActivity opens the single-result screen and
        // reloads its recent list.
        event.type = 3;
        event.dataList = new ArrayList<>(List.of(scanned));
        EventBus.getDefault().post(event);
        assertEquals(UpReceiptDetailsActivity.class.getName(), nextScreen(main).getComponent().getClassName());
        RecyclerView list = index.findViewById(R.id.rv);
        // Both records now appear, and the empty view is hidden.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(View.GONE, index.findViewById(R.id.include_emput).getVisibility());
        tapLater(list.getChildAt(0));
        Intent details = nextScreen(main);
        assertEquals(ReceiptDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The first row is the newest record, so its id is what the details intent carries.
        assertEquals(newest, details.getStringExtra("id"));
    }

    @Test
    public void filterListsEveryTypeWhenNoneIsChosenElseTheChosenOnes() throws Exception {
        // Three records of different types share one code and differ in number, made in the order
        // special, ordinary, electronic.
        String special = scan("01", "044001900111", "72345678", "1.00", "").get("actionId").getAsString();
        String ordinary = scan("04", "044001900111", "72345679", "1.00", "").get("actionId").getAsString();
        String electronic = scan("10", "044001900111", "72345670", "1.00", "").get("actionId").getAsString();
        HomeFragment home = listTab(mainScreen());
        View filter = home.requireView().findViewById(R.id.ll_screen);
        filter.performClick();
        // The popup's type grid must contain more than two cells before its confirm button is
        // found through windowView.
        waitFor(() -> windowView(R.id.rv_screen) != null && ((ViewGroup) windowView(R.id.rv_screen)).getChildCount() > 2);
        // Confirming with no type chosen lists every type, newest first.
        windowView(R.id.btn_screen).performClick();
        // Applying a filter clears the background of the all tab.
        assertNull(home.requireView().findViewById(R.id.tv_all).getBackground());   // only the filter is highlighted
        // Page 2 of the list tab's pager is the filtered list.
        Fragment page = home.getFragmentList().get(2);
        pullToRefresh(page.requireView());   // the list reloads when next drawn on screen, which Robolectric never does
        waitFor(() -> listedIds(page, R.id.recycler_view).equals(List.of(electronic, ordinary, special)));

        filter.performClick();
        waitFor(() -> windowView(R.id.rv_screen) != null && ((ViewGroup) windowView(R.id.rv_screen)).getChildCount() > 2);
        ViewGroup types = windowView(R.id.rv_screen);
        // The first cell is the special type 01 and the third the electronic type 10, so the
        // ordinary record drops out.
        types.getChildAt(0).performClick();   // 增值税专用发票 (01)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // the grid redrawn: a row knows its position again
        types.getChildAt(2).performClick();   // 增值税普通发票(电子) (10)
        windowView(R.id.btn_screen).performClick();
        pullToRefresh(page.requireView());
        waitFor(() -> listedIds(page, R.id.recycler_view).equals(List.of(electronic, special)));
        home.requireView().findViewById(R.id.tv_AVT).performClick();
        // Switching to the reimbursement tab clears the filter's highlight.
        assertNull(filter.getBackground());
    }

    @Test
    public void scanResultOfAnUnknownTypeTakesAPickedTypeAndSavesEachEdit() throws Exception {
        // This number has 20 digits and comes with an empty code, a shape the screen treats as
        // valid for its type.
        String number = "26440000000012345678";   // a fully digital invoice: no code, 20 digits
        scan("31", "", number, "3.00", "");           // scanned once before
        // The second upload of the same number is the record opened, so its duplicate count is 1.
        String id = scan("31", "", number, "3.00", "").get("actionId").getAsString();
        Activity result = start(UpReceiptDetailsActivity.class, "actionId", id);
        ViewGroup rows = result.findViewById(R.id.ll_content);
        waitFor(() -> rows.getChildCount() > 0);
        assertEquals("1", text(result, R.id.tv_duplicate_number));

        // Tapping the type label opens a picker, since the screen has no name for the stored type.
        result.findViewById(R.id.middle_text).performClick();   // its type (10107) is not one the screen names
        // The first entry is 01's type, which the server then stores as 10100.
        pick(0);
        // The type change is saved on its own, producing this record's first edit line.
        waitFor(() -> !lastEdit(id).isEmpty());
        assertEquals("增值税专用发票", text(result, R.id.middle_text));
        assertEquals("10100", call("app/actionRecord/details.json", "id", id).getAsJsonObject().get("type").getAsString());

        edit(rows, "发票号码：", "");
        // An empty value is rejected with a toast and nothing is saved.
        assertEquals("修改内容不能为空", CustomToast.toastText.getText().toString());
        // Dropping the first digit leaves 19 digits, which with no code fails the screen's check.
        String dropped = number.substring(1);          // a digit left out: no longer a digital number, and no code
        edit(rows, "发票号码：", dropped);
        waitFor(() -> lastEdit(id).contains("\"number\":\"" + dropped));
        result.findViewById(R.id.tv_verification).performClick();
        dialogButton(R.id.tv_center).performClick();
        // Verification is then refused with a toast asking for the content to be edited first.
        waitFor(() -> "请先修改发票内容".equals(CustomToast.toastText.getText().toString()));

        edit(rows, "发票号码：", number);
        // Putting the full number back makes verification go through, and the repeat-check view is
        // shown.
        waitFor(() -> lastEdit(id).contains("\"number\":\"" + number));
        result.findViewById(R.id.tv_verification).performClick();
        dialogButton(R.id.tv_center).performClick();
        waitFor(() -> result.findViewById(R.id.tv_repeat_check).getVisibility() == View.VISIBLE);
    }

    @Test
    public void reimbursementRowsShowDuplicatesVerifyAndDeleteAfterConfirming() throws Exception {
        // An earlier reimbursement under another name holds the same number that the current one
        // will hold.
        String earlier = call("app/reimbursement/upload_info.json", "name", "李四", "voucherNumber", "V-0").getAsString();
        record("92345678", "5.00", earlier);
        String reim = call("app/reimbursement/upload_info.json", "name", "张三", "voucherNumber", "V-1").getAsString();
        // The current reimbursement holds that number too, so its repeat count is 1, while
        // 92345679 is unique.
        String twice = record("92345678", "5.00", reim);
        record("92345679", "7.00", reim);
        Activity details = start(ReceipleBXDetailsActivity.class, "reimbursementId", reim);
        RecyclerView rows = details.findViewById(R.id.recycler);
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("1", text(details, R.id.tv_repeat_number));

        tapLater(rows.getChildAt(0).findViewById(R.id.tv_repeat));
        Intent repeat = nextScreen(details);
        // The repeat screen is opened for the row's record id.
        assertEquals(twice, repeat.getStringExtra("actionRecordId"));
        Activity duplicates = Robolectric.buildActivity(ReceipleBXRepeatDetailsActivity.class, repeat).setup().get();
        RecyclerView others = duplicates.findViewById(R.id.recycler);
        waitFor(() -> others.getChildCount() == 1);
        // It lists the other record with that number, under the earlier reimbursement's name.
        assertEquals("李四", text(others.getChildAt(0), R.id.tv_name));
        // The tv_repeat tap hides the list, and a second tap shows it again.
        duplicates.findViewById(R.id.tv_repeat).performClick();
        waitFor(() -> others.getVisibility() == View.INVISIBLE);
        duplicates.findViewById(R.id.tv_repeat).performClick();
        waitFor(() -> others.getVisibility() == View.VISIBLE);

        String unverified = text(rows.getChildAt(1), R.id.tv_yzxx);
        tapLater(rows.getChildAt(1).findViewById(R.id.tv_check_detials));
        dialogButton(R.id.tv_center).performClick();
        // The row's verification text is captured before the check, and the wait lasts until the
        // reply changes it.
        waitFor(() -> !text(rows.getChildAt(1), R.id.tv_yzxx).equals(unverified));

        tapLater(rows.getChildAt(0).findViewById(R.id.tv_delete));
        dialogButton(R.id.tv_center).performClick();
        // After the confirmed delete, the reimbursement holds one record and none of them repeat.
        waitFor(() -> text(details, R.id.tv_totle_number).equals("1"));
        assertEquals("0", text(details, R.id.tv_repeat_number));
        assertTrue(server.log().contains("record " + twice + " removed from reimbursement " + reim));

        // Continue opens capture, where more invoices can be added to this reimbursement.
        details.findViewById(R.id.iv_continue).performClick();
        assertEquals(ReceiptCaptureActivity.class.getName(), nextScreen(details).getComponent().getClassName());
    }

    @Test
    public void reimbursementMonthListOpensOneReadOnly() throws Exception {
        submittedReimbursement("张三", "23345678");
        String newest = submittedReimbursement("李四", "23345679");
        HomeFragment home = listTab(mainScreen());
        // The reimbursement tab highlights itself and clears the all tab.
        home.requireView().findViewById(R.id.tv_AVT).performClick();
        assertNull(home.requireView().findViewById(R.id.tv_all).getBackground());   // one tab highlighted
        Fragment page = home.getFragmentList().get(1);
        // Page 1 is the reimbursement list; listedIds reads its reimbursementId values.
        waitFor(() -> listedIds(page, R.id.rv).size() == 2);

        RecyclerView list = page.requireView().findViewById(R.id.rv);
        ((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();   // the month header: a month of last year holds none
        pick(Calendar.getInstance().get(Calendar.YEAR) - 1);
        // listedIds gives ["-"] until the adapter exists, so this wait cannot pass before the list
        // has loaded.
        waitFor(() -> listedIds(page, R.id.rv).isEmpty());
        ((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
        pick(Calendar.getInstance().get(Calendar.YEAR));
        waitFor(() -> listedIds(page, R.id.rv).size() == 2);

        // Child 0 is the header, so child 1 is the newest reimbursement.
        tapLater(list.getChildAt(1));
        Intent next = nextScreen(home.requireActivity());
        assertEquals(newest, next.getStringExtra("reimbursementId"));
        Activity details = Robolectric.buildActivity(ReceipleBXDetailsActivity.class, next).setup().get();
        RecyclerView rows = details.findViewById(R.id.recycler);
        waitFor(() -> rows.getChildCount() == 1);
        // A submitted reimbursement opens read-only: the bottom bar is hidden and its rows cannot
        // be swiped.
        assertEquals(View.GONE, details.findViewById(R.id.ll_bottom).getVisibility());
        assertFalse(((SwipeMenuLayout) rows.getChildAt(0).findViewById(R.id.swipe_menu_layout)).isSwipeEnable());
        details.onBackPressed();                          // nothing to confirm
        assertTrue(details.isFinishing());
    }

    @Test
    public void multiScanResultsSumTheInvoicesAndCountThoseScannedBefore() throws Exception {
        ArrayList<InvoiceResultBean> scans = new ArrayList<>();
        for (String number : new String[]{"12345670", "12345671", "12345671"}) {
            // All three are type 10 and cost 1.50 each; two of them share the number 12345671.
            JsonObject reply = scan("10", "044001900111", number, "1.50", "");
            InvoiceResultBean scanned = new InvoiceResultBean();
            scanned.upLoadId = reply.get("actionId").getAsString();
            // The reply's "res" is itself a JSON string, and its "data" object is parsed into the
            // content bean.
            scanned.contentBean = new Gson().fromJson(JsonParser.parseString(reply.get("res").getAsString()).getAsJsonObject().get("data"),
                    InvoiceContentBean.class);
            scans.add(scanned);
        }
        Activity multi = Robolectric.buildActivity(ReceipleMultiptDetailsActivity.class, new Intent().putExtra("data", scans)).setup().get();
        // The totals are computed from the beans passed in: 3 × 1.50 = 4.50, over 3 invoices.
        assertEquals("4.50", text(multi, R.id.tv_totle_money));
        assertEquals("3张", text(multi, R.id.tv_totle_number));
        // The repeat count comes from the server later; the two scans sharing a number make it "2
        // 张".
        waitFor(() -> text(multi, R.id.tv_repeat_number).equals("2 张"));
        RecyclerView rows = multi.findViewById(R.id.rv);
        // The first row's ll_yjfp is hidden and the third's, the repeated number, is shown.
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.ll_yjfp).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.ll_yjfp).getVisibility());

        // An upload id of "0" and an empty result list stand for a scan from which no fields were
        // read.
        InvoiceResultBean unread = new InvoiceResultBean();   // a scan nothing was read from
        unread.upLoadId = "0";
        unread.contentBean = new InvoiceContentBean();
        unread.contentBean.result = new ArrayList<>();
        ArrayList<InvoiceResultBean> more = new ArrayList<>();
        // Thirty rows are enough to scroll the list past its first screen, so that later rows
        // reuse recycled views.
        for (int i = 0; i < 30; i++) {
            more.add(scans.get(0));
        }
        more.add(unread);
        Activity many = Robolectric.buildActivity(ReceipleMultiptDetailsActivity.class, new Intent().putExtra("data", more)).setup().get();
        RecyclerView list = many.findViewById(R.id.rv);
        waitFor(() -> !text(many, R.id.tv_repeat_number).isEmpty());
        list.scrollBy(0, 100000);                         // rows scrolled off are reused for the ones coming in
        View last = list.findViewHolderForAdapterPosition(more.size() - 1).itemView;
        // The empty row must show blank code and amount, not values left over from the view it
        // reuses.
        assertEquals("", text(last, R.id.tv_code));
        assertEquals("", text(last, R.id.tv_money));
    }

    // ---- helpers ----

    /** MainActivity as the program opens it after the agreement was accepted. */
    static MainActivity mainScreen() {
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getAgreeServerKey(), false);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The list tab (HomeFragment), once its pages are set up. */
    static HomeFragment listTab(MainActivity main) throws InterruptedException {
        // The list button adds HomeFragment; its pages exist only once the pager has an adapter,
        // so the wait covers both the view and the adapter.
        main.findViewById(R.id.iv_list_bx).performClick();
        HomeFragment home = fragment(main.getSupportFragmentManager(), HomeFragment.class);
        waitFor(() -> home.getView() != null && ((ViewPager) home.requireView().findViewById(R.id.vp_content)).getAdapter() != null);
        return home;
    }

    static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        // Returns the first attached fragment of the type; orElseThrow fails with
        // NoSuchElementException when none is attached.
        return manager.getFragments().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    /** The ids a paged list shows (records or reimbursements). */
    static List<String> listedIds(Fragment page, int listId) {
        RecyclerView list = page.requireView().findViewById(listId);
        // ["-"] is returned until the list holds a BaseQuickAdapter, so size, equality and
        // emptiness waits cannot match before loading.
        if (list == null || !(list.getAdapter() instanceof BaseQuickAdapter)) {
            return List.of("-");
        }
        // Reimbursement rows give their reimbursementId and any other row is read as a record row
        // giving its id; order is the adapter's.
        return ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().stream()
                .map(item -> item instanceof ItemBXBean.ListBean ? ((ItemBXBean.ListBean) item).reimbursementId : ((ItemAVTBean.ListBean) item).id)
                .collect(Collectors.toList());
    }

    /** A view in the newest window (dialog or popup) that holds it. */
    @SuppressWarnings("unchecked")
    static <T extends View> T windowView(int id) {
        // WindowManagerGlobal keeps the root view of every added window in mViews, reached here by
        // reflection.
        Object global = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(HomeScreensTest.class.getClassLoader(),
                "android.view.WindowManagerGlobal"), "getInstance");
        List<View> roots = ReflectionHelpers.getField(global, "mViews");
        // The list is scanned from the end, so the most recently added window wins over the
        // activity behind it; null means no window has the id.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), id);
            if (found != null) {
                return (T) found;
            }
        }
        return null;
    }

    /** findViewById by walking the children (a popup's root answers findViewById for none of them). */
    private static View find(View view, int id) {
        // Depth first, in child order: the view itself, then each child's subtree, returning the
        // first match.
        if (view.getId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Sets the wheels of the picker dialog on screen to the values given, then presses its submit. */
    static void pick(int... values) {
        // The first child of the dialog's content view is the picker's layout.
        ViewGroup root = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        List<NumberPicker> wheels = new ArrayList<>();
        // Wheels are gathered in layout order, so values[0] goes to the first wheel; wheels past
        // values.length keep their values.
        collect(root, wheels);
        for (int i = 0; i < values.length; i++) {
            // Passing more values than there are wheels throws IndexOutOfBoundsException.
            wheels.get(i).setValue(values[i]);
        }
        ((ViewGroup) root.getChildAt(0)).getChildAt(2).performClick();
    }

    private static void collect(View view, List<NumberPicker> wheels) {
        // A NumberPicker is collected without searching inside it, so only outer wheels are
        // counted.
        if (view instanceof NumberPicker) {
            wheels.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), wheels);
            }
        }
    }

    /** Enters a value into the invoice row labelled so, through its input dialog. */
    static void edit(ViewGroup rows, String label, String value) throws InterruptedException {
        // Every row with the label has its value tapped; the screens here have one per label.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.findViewById(R.id.tv_key) != null && text(row, R.id.tv_key).equals(label)) {
                row.findViewById(R.id.tv_value).performClick();
            }
        }
        // The input dialog appears asynchronously, so the wait is for its text field to appear.
        waitFor(() -> windowView(R.id.contentEditText) != null);
        ((EditText) windowView(R.id.contentEditText)).setText(value);
        windowView(R.id.confirmTextView).performClick();
        // The method returns only once the dialog's field has left every window.
        waitFor(() -> windowView(R.id.contentEditText) == null);
    }

    /** The server's log line of the record's last edit ("" when none). */
    String lastEdit(String id) {
        List<String> log = server.log();
        // The log is scanned from its end so the newest edit for the record is found; the space
        // after the id keeps a longer id that begins with it from matching.
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).startsWith("record " + id + " edited")) {
                return log.get(i);
            }
        }
        return "";
    }

    /** What pulling the (first) paged list in view up does: the next page is asked for. */
    static void pullForMore(View view) {
        View pull = view.findViewById(R.id.refresh_layout);
        // The listener that the refresh layout keeps in mLoadMoreListener is called directly,
        // since no pull gesture is made; the first refresh_layout under view is used.
        ReflectionHelpers.<OnLoadMoreListener>getField(pull, "mLoadMoreListener").onLoadMore((RefreshLayout) pull);
    }

    static void pullToRefresh(View view) {
        View pull = view.findViewById(R.id.refresh_layout);
        // The same for mRefreshListener, giving the reload that a pull down starts.
        ReflectionHelpers.<OnRefreshListener>getField(pull, "mRefreshListener").onRefresh((RefreshLayout) pull);
    }

    /** Taps a list row or a row's button; list taps within a second or so of the last are ignored. */
    static void tapLater(View view) throws InterruptedException {
        // 1600 ms is longer than the window in which the app ignores a repeat tap.
        Thread.sleep(1600);
        view.performClick();
    }

    /** A button of the dialog on screen, once its views are filled (MsgDialog fills them in a posted task). */
    static View dialogButton(int id) {
        // Idling runs the posted task that fills MsgDialog's views, so findViewById finds the
        // button already set up.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    static String text(Activity activity, int id) {
        // Searches the whole window through the decor view, including views outside the content
        // layout.
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        // Throws ClassCastException or NullPointerException when the id is not a TextView in the
        // tree.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static Intent nextScreen(Activity activity) {
        // Robolectric removes the intent it returns from its queue, so each call gives the next
        // one, or null when there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    static Activity start(Class<? extends Activity> screen, String key, String value) {
        Intent intent = new Intent().putExtra(key, value);
        // The single extra is a String, so the screens started this way read their id as a string
        // extra.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Form POST straight to the server (as the signed-in user); the reply's data. */
    JsonElement call(String path, String... keyValues) throws Exception {
        StringBuilder form = new StringBuilder();
        // Arguments come in key, value pairs; only values are URL-encoded, so "voucherNumber",
        // "V-1" gives voucherNumber=V-1, with & between pairs.
        for (int i = 0; i < keyValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        return post(path, "application/x-www-form-urlencoded", form.toString().getBytes(UTF_8));
    }

    JsonElement post(String path, String contentType, byte[] body) throws Exception {
        // Setting doOutput and writing the body makes the connection send a POST.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        // The token saved at sign-in goes with every seeding request.
        c.setRequestProperty("token", PrefKeys.Companion.getToken());
        c.getOutputStream().write(body);
        // An error status makes getInputStream throw IOException, which fails the test; otherwise
        // only the reply's "data" member is returned.
        try (Reader reply = new InputStreamReader(c.getInputStream(), UTF_8)) {
            return JsonParser.parseReader(reply).getAsJsonObject().get("data");
        }
    }

    /** A record made by uploading an image of an invoice's QR code (in a reimbursement when reim is not empty). */
    String record(String number, String amount, String reim) throws Exception {
        // Always type 10 with a fixed code; number and amount vary, and reim files the record
        // under a reimbursement.
        return scan("10", "044001900111", number, amount, reim).get("actionId").getAsString();
    }

    /** invoice_identify's reply for an image of the QR code of an invoice of today (type: the code's two digits). */
    JsonObject scan(String type, String code, String number, String amount, String reim) throws Exception {
        // The date field is today's date as yyyyMMdd, which is why every seeded record counts as
        // today's.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // The QR text is a comma-separated line: a leading 01, the type, code, number, amount and
        // date from the arguments, then a fixed field and an empty last field.
        BitMatrix qr = new QRCodeWriter().encode("01," + type + "," + code + "," + number + "," + amount + "," + today + ",12345678901234567890,",
                BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                // Set bits of the matrix become black pixels (0) and clear ones white (0xFFFFFF)
                // in the 240 × 240 image.
                image.setRGB(x, y, qr.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Every part starts with "--" plus this boundary, which the Content-Type header also
        // names.
        String b = "----home";
        // The first part is the reimbursementId text, empty when the record is not in one; the
        // second is the image file part, whose PNG bytes are written right after its headers.
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"reimbursementId\"\r\n\r\n" + reim + "\r\n--" + b
                + "\r\nContent-Disposition: form-data; name=\"imagePath\"; filename=\"i.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(UTF_8));
        ImageIO.write(image, "png", body);
        // The closing boundary ends with "--" after the boundary text.
        body.write(("\r\n--" + b + "--\r\n").getBytes(UTF_8));
        // The reply's data object holds actionId, the new record's id, and res, read by the
        // multi-scan test.
        return post("app/verify/invoice_identify.json", "multipart/form-data; boundary=" + b, body.toByteArray()).getAsJsonObject();
    }

    /** A submitted reimbursement of today holding one invoice. */
    String submittedReimbursement(String name, String number) throws Exception {
        // The reimbursement is created, given one 1.00 invoice and then confirmed, so it lists as
        // submitted.
        String reim = call("app/reimbursement/upload_info.json", "name", name, "voucherNumber", "V").getAsString();
        record(number, "1.00", reim);
        call("app/reimbursement/confirm_reimbursement.json", "reimbursementId", reim);
        return reim;
    }
}
