package kd.fi.fcc.formplugin;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Meta;

/**
 * Test data made the way the host stores it, and the ids of the stand-in's base data
 * (stubs/src/main/resources/data/basedata.json), and the helpers several test classes share.
 */
public final class Fixtures {

    public static final long ROOT = 2200000001L;
    public static final long EAST = 2200000011L;
    public static final long WEST = 2200000012L;
    public static final long EAST_SALES = 2200000111L;
    public static final long EAST_FACTORY = 2200000112L;
    public static final long WEST_SALES = 2200000121L;
    public static final long WEST_FACTORY = 2200000122L;
    public static final long ADMIN = 2200001001L;
    public static final long EAST_USER = 2200001002L;
    public static final long WEST_USER = 2200001003L;
    /** The number of the base data's org view; a checkout view of this number reaches it. */
    public static final String ORG_VIEW = "orgview";

    private Fixtures() {
    }

    /** A new object of the entity with the given field/value pairs, not yet saved. */
    public static DynamicObject make(String entity, Object... pairs) {
        DynamicObject obj = new DynamicObject(Meta.type(entity));
        set(obj, pairs);
        return obj;
    }

    /** Saves a new object of the entity with the given field/value pairs. */
    public static DynamicObject save(String entity, Object... pairs) {
        return save(make(entity, pairs));
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** Adds a row to an entry of the object with the given field/value pairs. */
    public static DynamicObject row(DynamicObject obj, String entry, Object... pairs) {
        DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
        set(row, pairs);
        return row;
    }

    private static void set(DynamicObject obj, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
    }

    /** Saves a plan with the given field/value pairs whose checkout view reaches the base data's org view. */
    public static DynamicObject planOnOrgView(Object... pairs) {
        Object view = save("fcc_checkout_view", "number", ORG_VIEW, "enable", true).getPkValue();
        DynamicObject plan = make("fcc_checkout_plan", pairs);
        plan.set("checkoutview", view);
        return save(plan);
    }

    /** Midnight of a day of a year, plus hours. */
    public static Date day(int year, int month, int day, double... hours) {
        long ms = Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant()).getTime();
        return new Date(ms + (hours.length == 0 ? 0 : (long) (hours[0] * 3_600_000)));
    }

    /** The last message the view showed. */
    public static String lastNote(FormView view) {
        return view.notes().get(view.notes().size() - 1);
    }

    public static boolean visible(FormView view, String key) {
        return view.<Control>getControl(key).getVisible();
    }

    public static boolean enabled(FormView view, String key) {
        return view.<Control>getControl(key).getEnabled();
    }

    /** The numbers of the rows a picker offers. */
    public static List<String> numbers(FormView picker) {
        List<String> numbers = new ArrayList<>();
        ((ListView) picker).billList().getRows().forEach(r -> numbers.add(r.getString("number")));
        return numbers;
    }

    /** Clicks new on the task list, types a number, saves and refreshes the list. */
    public static FormView saveNewTask(ListView list, String number) {
        FormView form = Host.clickItem(list, "toolbarap", "tblnew");
        Host.setValue(form, "number", number);
        Host.operate(form, "save");
        Host.operate(list, "refresh");
        return form;
    }
}
