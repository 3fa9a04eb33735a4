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
        List<InvoiceDetialsAddBean> fields = rows.buildInvoiceDetailFields("04", vat);
        assertEquals(Arrays.asList("pretax_amount", "tax", "total", "number", "code", "date", "check_code",
                "buyer", "buyer_tax_id", "seller", "seller_tax_id", "item_names", "remark"), keys(fields));
        assertEquals("N1", fields.get(3).value);
        assertEquals("12.50", fields.get(2).value);

        // air itinerary: the flight keys come from the first flight
        DetailsBean air = new DetailsBean();
        DetailsBean.Flight flight = new DetailsBean.Flight();
        flight.from = "PEK";
        air.flights = new ArrayList<>(Arrays.asList(flight));
        for (InvoiceDetialsAddBean f : rows.buildInvoiceDetailFields("10506", air)) {
            if (f.key.equals("from")) assertEquals("PEK", f.value);
        }
        assertTrue(rows.buildInvoiceDetailFields("10900", vat).isEmpty());
        assertEquals("二手车统一销售发票", rows.getInvoiceTypeName("10105"));
        assertEquals("未知类型", rows.getInvoiceTypeName(null));
    }

    @Test
    public void editedRowsAreWrittenBackIntoTheBean() {
        DetailsBean vat = new DetailsBean();
        vat.number = "N1";
        vat.remark = "old";
        LinearLayout parent = new LinearLayout(context);
        rows.addEditableRows(parent, "04", vat, null);
        assertEquals(13, parent.getChildCount());
        RowTitleEditRightListener number = (RowTitleEditRightListener) parent.getChildAt(3);
        RowTitleEditRightListener remark = (RowTitleEditRightListener) parent.getChildAt(12);
        assertEquals("——", ((TextView) parent.getChildAt(0).findViewById(R.id.tv_value)).getText().toString());
        assertTrue(!number.getTvValue().isEnabled());

        rows.setRowsChecked(true, parent);
        assertTrue(number.getTvValue().isEnabled());
        number.getTvValue().setText("N2");
        remark.getTvValue().setText("——");
        assertEquals(vat, rows.collectInvoiceData("04", parent, vat));
        assertEquals("N2", vat.number);
        assertEquals("", vat.remark);
    }

    @Test
    public void repeatDetailRowsPerType() {
        ReceipleBXRepeatDetailsBean bean = new ReceipleBXRepeatDetailsBean();
        bean.type = "10200";
        bean.ocrResult = new DetailsBean();
        bean.ocrResult.number = "Q1";
        LinearLayout parent = new LinearLayout(context);
        rows.addRepeatDetailRows(parent, bean);
        assertEquals(4, parent.getChildCount());
        assertEquals("Q1", ((TextView) parent.getChildAt(1).findViewById(R.id.tv_value)).getText().toString());

        bean.type = "";
        parent.removeAllViews();
        rows.addRepeatDetailRows(parent, bean);
        assertEquals(0, parent.getChildCount());
    }
}
