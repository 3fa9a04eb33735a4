/*
 * Checks InvoiceRowBuilder, which turns an invoice DetailsBean into labelled rows chosen by
 * invoice type code and writes edits back. The tests cover the field list per type, the row views
 * added to a LinearLayout, and whether those rows can be edited. They also cover collecting edited
 * text into the same bean and the short rows built for a repeat-detail bean. The air itinerary
 * type is handled apart: its issue date maps to the ticket's date and its flight fields to the
 * first entry of flights.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.mirorix.R;
import com.mirorix.bean.InvoiceDetialsAddBean;
import com.mirorix.bean.ReceipleBXRepeatDetailsBean;
import com.mirorix.bean.camear.InvoiceContentBean.ResultBean.DetailsBean;
import com.mirorix.view.RowTitleEditRightListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InvoiceRowBuilderTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final InvoiceRowBuilder.Companion rows = InvoiceRowBuilder.Companion;

    /**
     * Reduces fields to their keys, in order, so layouts can be compared.
     */
    private static List<String> keys(List<InvoiceDetialsAddBean> fields) {
        List<String> keys = new ArrayList<>();
        for (InvoiceDetialsAddBean f : fields) keys.add(f.key);
        return keys;
    }

    @Test
    public void fieldsPerTypeArePrefilledFromTheBean() {
        DetailsBean vat = new DetailsBean();
        vat.number = "N1";
        vat.total = "12.50";
        // Type "04" yields these 13 keys in this order. total is index 2 and number index 3,
        // filled straight from the bean.
        List<InvoiceDetialsAddBean> fields = rows.buildInvoiceDetailFields("04", vat);
        assertEquals(Arrays.asList("pretax_amount", "tax", "total", "number", "code", "date", "check_code",
                "buyer", "buyer_tax_id", "seller", "seller_tax_id", "item_names", "remark"), keys(fields));
        assertEquals("N1", fields.get(3).value);
        assertEquals("12.50", fields.get(2).value);

        // air itinerary: the flight keys come from the first flight, the issue date from the ticket
        DetailsBean air = new DetailsBean();
        air.date = "2024-01-05";
        DetailsBean.Flight flight = new DetailsBean.Flight();
        flight.from = "PEK";
        flight.date = "2024-02-01";
        air.flights = new ArrayList<>(Arrays.asList(flight));
        for (InvoiceDetialsAddBean f : rows.buildInvoiceDetailFields("10506", air)) {
            if (f.key.equals("from")) assertEquals("PEK", f.value);
            // The two date rows are told apart by their labels.
            if (f.name.equals("填开日期：")) assertEquals("2024-01-05", f.value);
            if (f.name.equals("乘机日期：")) assertEquals("2024-02-01", f.value);
        }
        // one read without its flights still has its rows
        DetailsBean noFlights = new DetailsBean();
        noFlights.number = "T1";
        // With flights null the key list matches the one-flight case, so no rows are lost.
        assertEquals(keys(rows.buildInvoiceDetailFields("10506", air)), keys(rows.buildInvoiceDetailFields("10506", noFlights)));
        noFlights.flights = new ArrayList<>();
        // Index 6 holds the ticket number, still filled when flights is empty.
        assertEquals("T1", rows.buildInvoiceDetailFields("10506", noFlights).get(6).value);
        // Type 10900 gives an empty list, not null.
        assertTrue(rows.buildInvoiceDetailFields("10900", vat).isEmpty());
        assertEquals("二手车统一销售发票", rows.getInvoiceTypeName("10105"));
        // A null type gets the fallback name.
        assertEquals("未知类型", rows.getInvoiceTypeName(null));
    }

    @Test
    public void editedRowsAreWrittenBackIntoTheBean() {
        DetailsBean vat = new DetailsBean();
        vat.number = "N1";
        vat.remark = "old";
        LinearLayout parent = new LinearLayout(context);
        rows.addEditableRows(parent, "04", vat, null);
        // One row per field of type "04", in the same order as buildInvoiceDetailFields: 3 is
        // number and 12 is remark.
        assertEquals(13, parent.getChildCount());
        RowTitleEditRightListener number = (RowTitleEditRightListener) parent.getChildAt(3);
        RowTitleEditRightListener remark = (RowTitleEditRightListener) parent.getChildAt(12);
        // Row 0 has no value in the bean and shows the "——" placeholder.
        assertEquals("——", ((TextView) parent.getChildAt(0).findViewById(R.id.tv_value)).getText().toString());
        // Rows start read-only until setRowsEditable(true) enables their inputs.
        assertTrue(!number.getTvValue().isEnabled());

        rows.setRowsEditable(true, parent);
        assertTrue(number.getTvValue().isEnabled());
        number.getTvValue().setText("N2");
        remark.getTvValue().setText("——");
        // collectInvoiceData writes into the bean passed in and returns a bean equal to it.
        assertEquals(vat, rows.collectInvoiceData("04", parent, vat));
        assertEquals("N2", vat.number);
        // A row left at the "——" placeholder is stored as an empty string, not as the dash text.
        assertEquals("", vat.remark);

        // air itinerary: the issue date is the ticket's, the flight date the first flight's
        DetailsBean air = new DetailsBean();
        air.flights = new ArrayList<>(Arrays.asList(new DetailsBean.Flight()));
        LinearLayout airRows = new LinearLayout(context);
        rows.addEditableRows(airRows, "10506", air, null);
        for (int i = 0; i < airRows.getChildCount(); i++) {
            RowTitleEditRightListener row = (RowTitleEditRightListener) airRows.getChildAt(i);
            if (row.getData().name.equals("填开日期：")) row.getTvValue().setText("2024-01-06");
            if (row.getData().name.equals("乘机日期：")) row.getTvValue().setText("2024-02-02");
        }
        rows.collectInvoiceData("10506", airRows, air);
        assertEquals("2024-01-06", air.date);
        // Edits go back the way they were read: the issue date to the ticket and the flight date
        // to flights[0].
        assertEquals("2024-02-02", air.flights.get(0).date);
    }

    @Test
    public void repeatDetailRowsPerType() {
        ReceipleBXRepeatDetailsBean bean = new ReceipleBXRepeatDetailsBean();
        bean.type = "10200";
        bean.ocrResult = new DetailsBean();
        bean.ocrResult.number = "Q1";
        LinearLayout parent = new LinearLayout(context);
        rows.addRepeatDetailRows(parent, bean);
        // Type 10200 gives four rows, with the number second.
        assertEquals(4, parent.getChildCount());
        assertEquals("Q1", ((TextView) parent.getChildAt(1).findViewById(R.id.tv_value)).getText().toString());

        bean.type = "";
        parent.removeAllViews();
        rows.addRepeatDetailRows(parent, bean);
        // An empty type adds no rows at all.
        assertEquals(0, parent.getChildCount());
    }
}
