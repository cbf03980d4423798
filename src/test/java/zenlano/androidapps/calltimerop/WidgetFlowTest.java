package zenlano.androidapps.calltimerop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.Date;

import zenlano.androidapps.calltimerop.ads.AdManager;
import zenlano.androidapps.calltimerop.utils.PhoneChooserActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlowSupport.Widgets.class)
public class WidgetFlowTest {

    private final ShadowApplication host = shadowOf(FlowSupport.app());
    private ShadowAppWidgetManager widgets;
    private View widget;

    @Before
    public void setUp() throws Exception {
        FlowSupport.freshJobs();
        FlowSupport.Contacts.install();
        host.grantPermissions(Manifest.permission.READ_CONTACTS);
        widgets = shadowOf(AppWidgetManager.getInstance(FlowSupport.app()));
    }

    private void place() throws Exception {
        int id = widgets.createWidget(CallTimerWidget.class, R.layout.widget);
        FlowSupport.runJob(1002, CallTimerWidget.UpdatePhoneService.class, new Intent());
        widget = widgets.getViewFor(id);
    }

    private TextView slot(int n) {
        return widget.findViewById(FlowSupport.app().getResources().getIdentifier(
                "phoneNumber" + n, "id", FlowSupport.app().getPackageName()));
    }

    private int toggleDrawable() {
        return shadowOf(widget.findViewById(R.id.imageButton1).getBackground()).getCreatedFromResId();
    }

    @Test
    public void slotsCallAndToggleFlipsTheTimer() throws Exception {
        FlowSupport.Contacts.add("Ann", 5, "111");
        FlowSupport.Contacts.add("Bob", 9, "222", "333");
        AdManager.getInstance().setIncomingEnabled(true);
        FlowSupport.prefs().edit().putBoolean("incomingcall", true).commit();
        place();
        assertEquals(android.text.format.DateFormat.format("dd/MM/yyyy", new Date()).toString(),
                ((TextView) widget.findViewById(R.id.widDateText)).getText().toString());
        assertEquals(R.drawable.btn_check_on_holo_light, toggleDrawable());
        assertEquals("Bob", slot(1).getText().toString());
        assertEquals("Ann", slot(2).getText().toString());

        slot(2).performClick();
        Intent call = host.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:111", call.getDataString());
        slot(1).performClick();
        assertEquals(PhoneChooserActivity.class.getName(),
                host.getNextStartedActivity().getComponent().getClassName());

        widget.findViewById(R.id.imageButton1).performClick();
        FlowSupport.runJob(1003, CallTimerWidget.WidgetInterfaceService.class, new Intent());
        assertFalse(FlowSupport.prefs().getBoolean("startstop", true));
        assertFalse(FlowSupport.prefs().getBoolean("incomingcall", true));
        assertTrue(FlowSupport.prefs().getBoolean(PrefKeys.incomingBeforeKey, false));
        assertFalse(AdManager.getInstance().isEnabled());
        PackageManager pm = FlowSupport.app().getPackageManager();
        for (Class<?> c : new Class<?>[] {OutEventGen.class, IncomingReceiver.class}) {
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    pm.getComponentEnabledSetting(new ComponentName(FlowSupport.app(), c)));
        }
        FlowSupport.runJob(1002, CallTimerWidget.UpdatePhoneService.class, new Intent());
        assertEquals(R.drawable.btn_check_on_disabled_holo_light, toggleDrawable());

        widget.findViewById(R.id.imageButton1).performClick();
        FlowSupport.runJob(1003, CallTimerWidget.WidgetInterfaceService.class, new Intent());
        assertTrue(FlowSupport.prefs().getBoolean("incomingcall", false));
        assertTrue(AdManager.getInstance().isEnabled());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(
                new ComponentName(FlowSupport.app(), IncomingReceiver.class)));
    }

    @Test
    public void nineMostContactedWithANumberTakeTheSlots() throws Exception {
        FlowSupport.Contacts.add("NoNumber", 100);
        for (int i = 1; i <= 11; i++) {
            FlowSupport.Contacts.add("C" + i, i, "10" + i);
        }
        place();
        for (int n = 1; n <= 9; n++) {
            assertEquals("C" + (12 - n), slot(n).getText().toString());
        }
    }

    @Test
    public void severalNumbersOpenThePickerWhichCallsTheOnePicked() throws Exception {
        FlowSupport.Contacts.add("Bob", 9, "222", "333", "222");
        place();
        slot(1).performClick();
        Intent chooser = host.getNextStartedActivity();
        String[] numbers = {chooser.getCharSequenceArrayExtra("phoneNumberList")[0].toString(),
                chooser.getCharSequenceArrayExtra("phoneNumberList")[1].toString()};
        java.util.Arrays.sort(numbers);
        assertArrayEquals(new String[] {"222", "333"}, numbers);
        assertEquals(2, chooser.getCharSequenceArrayExtra("phoneNumberList").length);

        PhoneChooserActivity picker = Robolectric.buildActivity(PhoneChooserActivity.class, chooser).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(1);
        Intent call = host.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + chooser.getCharSequenceArrayExtra("phoneNumberList")[1], call.getDataString());
        assertTrue(picker.isFinishing());
    }
}
