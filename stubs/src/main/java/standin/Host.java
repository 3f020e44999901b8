// Stand-in for the host platform (stubs/): the host runner. It opens forms and lists and does a
// person's actions on an open view, then runs what the client was asked to do. Each action returns
// the child view it opened, or else the view it acted on (close returns the parent); show prints
// what a view shows.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * A person's use of the host. Open with {@link #openNew}, {@link #openRecord} or {@link #openList}
 * (or import a record with {@link #importData});
 * act with setValue, click, clickItem, operate, clickOperation, upload, selectRows, clickRow, answer,
 * close, openF7 / pick, typeIn, clickLink, clickNode, search and selectTab; read with {@link #show} or
 * the view itself (getModel(), getControl(key), getPageCache(), notes(), children()).
 */
public final class Host {

    /** The host's main page: every form a person opens from the menu is its child. */
    private static FormView portal;

    private Host() {
    }

    private static FormView portal() {
        if (portal == null) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("standin_portal");
            portal = FormView.open(p, null);
        }
        return portal;
    }

    /** Opens a form (or bill) with new data, with optional custom params. */
    public static FormView openNew(String formId, Map<String, Object> params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        if (params != null) {
            p.setCustomParams(params);
        }
        return done(null, () -> FormView.open(p, portal()));
    }

    public static FormView openNew(String formId) {
        return openNew(formId, null);
    }

    /** Opens a stored record of an entity for editing. */
    public static FormView openRecord(String formId, Object id) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(id);
        p.setStatus(OperationStatus.EDIT);
        return done(null, () -> FormView.open(p, portal()));
    }

    /**
     * Imports one record as the host's import does: a new form, initImportData, beforeImportData
     * with the source values (field name to value; a basedata as a map holding "id"), the values
     * set, afterImportData, then save. A row refused with a business error shows its message as an
     * error. Returns the import's form.
     */
    public static FormView importData(String formId, Map<String, Object> values) {
        FormView view = openNew(formId);
        return done(view, () -> {
            view.fire(p -> p.initImportData(new InitImportDataEventArgs(view)));
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(view);
            before.getSourceData().putAll(values);
            try {
                view.fire(p -> p.beforeImportData(before));
            } catch (KDBizException ex) {
                view.showErrorNotification(ex.getMessage());
                return;
            }
            before.getSourceData().forEach((k, v) -> view.getModel().setValue(k, v instanceof Map ? ((Map<?, ?>) v).get("id") : v));
            view.fire(p -> p.afterImportData(new ImportDataEventArgs(view)));
            view.operate("save", null);
        });
    }

    /** Imports one row, as importData. */
    public static FormView importRow(String formId, Map<String, Object> row) {
        return importData(formId, row);
    }

    /** Opens the list of an entity. */
    public static ListView openList(String entityId) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entityId);
        return (ListView) done(null, () -> FormView.open(p, portal()));
    }

    /** Changes a head field. */
    public static FormView setValue(FormView view, String key, Object value) {
        return done(view, () -> view.getModel().setValue(key, value));
    }

    /** Changes a field of an entry row (the row becomes the entry's current row). */
    public static FormView setValue(FormView view, String key, Object value, int row) {
        return done(view, () -> {
            Field entry = view.model.entryOf(key);
            if (entry != null) {
                view.model.setEntryCurrentRowIndex(entry.name, row);
            }
            view.getModel().setValue(key, value, row);
        });
    }

    /** Clicks a control (a button, a label, a text field's button). */
    public static FormView click(FormView view, String key) {
        Control c = view.control(key);
        return done(view, () -> {
            for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
                l.click(new EventObject(c));
            }
        });
    }

    /**
     * Clicks an item of a toolbar: beforeItemClick (cancellable), itemClick, then the item's
     * operation: the metadata's {"operation"} of the item ("" for none), else its key without a "tbl"
     * or "bar_" prefix. An item the form (a list: its entity) does not declare in its "controls" is
     * refused, but for the items every list has (ListView.ITEMS).
     */
    public static FormView clickItem(FormView view, String toolbarKey, String itemKey) {
        if (!Meta.controls(view.formId).containsKey(itemKey) && !(view instanceof ListView && ListView.ITEMS.contains(itemKey))) {
            throw new IllegalArgumentException(view.formId + " declares no toolbar item " + itemKey);
        }
        Control bar = view.control(toolbarKey);
        return done(view, () -> {
            BeforeItemClickEvent before = new BeforeItemClickEvent(bar, itemKey);
            for (ItemClickListener l : new ArrayList<>(bar.getItemClickListeners())) {
                l.beforeItemClick(before);
            }
            if (before.isCancel()) {
                return;
            }
            for (ItemClickListener l : new ArrayList<>(bar.getItemClickListeners())) {
                l.itemClick(new ItemClickEvent(bar, itemKey));
            }
            Object spec = Meta.controls(view.formId).get(itemKey);
            String op = spec instanceof JSONObject ? ((JSONObject) spec).getString("operation") : null;
            if (!"".equals(op)) {
                view.operate(op != null ? op : itemKey.replaceFirst("^(tbl|bar_)", ""), null);
            }
        });
    }

    /** Runs an operation as a person does (e.g. "save", "refresh"). */
    public static FormView operate(FormView view, String operateKey) {
        return done(view, () -> view.operate(operateKey, null));
    }

    /**
     * Clicks an operate item of an entry grid's operation column on a row: the row becomes the
     * selected and current row, and the operation runs; an item hidden on that row does nothing.
     */
    public static FormView clickOperation(FormView view, String gridKey, int row, String operateKey) {
        EntryGrid grid = view.getControl(gridKey);
        return done(view, () -> {
            if (!grid.isItemHidden(row, operateKey)) {
                grid.selectRows(row);
                view.model.setEntryCurrentRowIndex(gridKey, row);
                view.operate(operateKey, null);
            }
        });
    }

    /** Uploads a file into a head attachment field: a bd_attachment record of this page joins the field. */
    public static FormView upload(FormView view, String key, String fileName) {
        return done(view, () -> {
            DynamicObject atta = new DynamicObject(Meta.type("bd_attachment"));
            atta.set("name", fileName);
            atta.set("pageid", view.getPageId());
            atta.set("modifytime", new java.util.Date());
            Store.save(atta);
            List<Object> ids = new ArrayList<>();
            view.getModel().getDataEntity().getDynamicObjectCollection(key).forEach(r -> ids.add(r.get("fbasedataid_id")));
            ids.add(atta.getPkValue());
            view.getModel().setValue(key, ids);
        });
    }

    /** Selects rows of a list grid (BillList) or an entry grid; the last becomes the current row. */
    public static FormView selectRows(FormView view, String gridKey, int... rows) {
        Control c = view.control(gridKey);
        return done(view, () -> {
            if (c instanceof BillList) {
                ((BillList) c).select(rows);
            } else {
                ((EntryGrid) c).selectRows(rows);
                if (rows.length > 0) {
                    view.model.setEntryCurrentRowIndex(gridKey, rows[rows.length - 1]);
                }
            }
        });
    }

    /** Clicks a row of a list grid (BillList): it becomes the selection and the row-click listeners hear it. */
    public static FormView clickRow(FormView view, String gridKey, int row) {
        BillList list = view.getControl(gridKey);
        return done(view, () -> list.clickRow(row));
    }

    /** Selects rows of a list's grid. */
    public static FormView selectRows(ListView list, int... rows) {
        return selectRows(list, "billlistap", rows);
    }

    /** Answers the pending confirm (Yes, No...). */
    public static FormView answer(FormView view, MessageBoxResult result) {
        return done(view, () -> view.answer(result));
    }

    /** Closes a form (its returned data goes to the parent's close callback); returns the parent. */
    public static FormView close(FormView view) {
        done(view, view::close);
        return view.getParentView() != null ? view.getParentView() : view;
    }

    /** Opens the picker (F7) of a head field, or on a list the picker of a filter field (e.g. "org.id"). */
    public static FormView openF7(FormView view, String key) {
        return openF7(view, key, 0);
    }

    /**
     * Opens the picker (F7) of a basedata field of a form (in an entry: of that row) after its
     * beforeF7Select listeners; on a list, the picker of a filter field after
     * filterContainerBeforeF7Select and filterColumnSetFilter. The picker lists the referenced
     * entity's stored rows that pass the filters the plugins set, enabled ones only (enabledOnly).
     */
    public static FormView openF7(FormView view, String key, int row) {
        String fieldName = key.replaceFirst("\\.id$", "");
        Field entry = view.model.entryOf(fieldName);
        Field field = view.model.fieldOf(fieldName);
        DynamicObject owner = entry == null ? view.model.getDataEntity() : view.model.getEntryRowEntity(entry.name, row);
        ListShowParameter p = ShowFormHelper.createShowListForm(field.entity(owner), "mulbasedata".equals(field.type));
        return done(view, () -> {
            if (view instanceof ListView) {
                ListView list = (ListView) view;
                BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(view, key);
                list.fireList(pl -> pl.filterContainerBeforeF7Select(evt));
                SetFilterEvent set = new SetFilterEvent(view, key);
                list.fireList(pl -> pl.filterColumnSetFilter(set));
                p.getCustomParams().putAll(evt.getCustomParams());
                p.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
                p.getListFilterParameter().getQFilters().addAll(set.getQFilters());
            } else {
                if (entry != null) {
                    view.model.setEntryCurrentRowIndex(entry.name, row);
                }
                BasedataEdit edit = view.getControl(fieldName);
                BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, field, row, p, "click");
                for (BeforeF7SelectListener l : new ArrayList<>(edit.getF7Listeners())) {
                    l.beforeF7Select(evt);
                }
                if (evt.isCancel()) {
                    return;
                }
                p.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
            }
            enabledOnly(p.getBillFormId(), p.getListFilterParameter().getQFilters());
            ListView f7 = (ListView) FormView.open(p, view);
            f7.f7Field = key;
            f7.f7Row = row;
        });
    }

    /**
     * Types into a basedata field of a form (in an entry: of that row) and takes the first row the
     * lookup offers: beforeF7Select runs with "getLookUpList" (the plugins filter the lookup), the
     * stored rows passing those filters whose number or name contains the text are offered, and the
     * taken one runs beforeF7Select with "setItemByIdFromClient" and is set into the field.
     */
    public static FormView typeIn(FormView view, String key, String text, int row) {
        Field entry = view.model.entryOf(key);
        Field field = view.model.fieldOf(key);
        ListShowParameter p = ShowFormHelper.createShowListForm(field.entity, false);
        BasedataEdit edit = view.getControl(key);
        return done(view, () -> {
            if (entry != null) {
                view.model.setEntryCurrentRowIndex(entry.name, row);
            }
            BeforeF7SelectEvent lookUp = new BeforeF7SelectEvent(edit, field, row, p, "getLookUpList");
            new ArrayList<>(edit.getF7Listeners()).forEach(l -> l.beforeF7Select(lookUp));
            List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().all());
            filters.addAll(lookUp.getCustomQFilters());
            enabledOnly(field.entity, filters);
            filters.add(new QFilter("number", "like", "%" + text + "%").or(new QFilter("name", "like", "%" + text + "%")));
            List<DynamicObject> offered = Query.load(field.entity, filters.toArray(new QFilter[0]), null, 1);
            if (lookUp.isCancel() || offered.isEmpty()) {
                return;
            }
            BeforeF7SelectEvent take = new BeforeF7SelectEvent(edit, field, row, p, "setItemByIdFromClient");
            new ArrayList<>(edit.getF7Listeners()).forEach(l -> l.beforeF7Select(take));
            view.getModel().setValue(key, offered.get(0).getPkValue(), row);
        });
    }

    /** A picker lists only the enabled records of an entity with "enable", unless the code's filters name it. */
    private static void enabledOnly(String entity, List<QFilter> filters) {
        if (Meta.type(entity).field("enable") != null && filters.stream().noneMatch(Host::namesEnable)) {
            filters.add(new QFilter("enable", "=", "1"));
        }
    }

    private static boolean namesEnable(QFilter filter) {
        return "enable".equals(filter.getProperty()) || filter.getNests().stream().anyMatch(n -> namesEnable((QFilter) n[1]));
    }

    /**
     * Picks rows in a picker list and closes it: a field's picker sets the field (a filter picker
     * the filter, and the list reloads); a list shown by a plugin, or a field's picker given a
     * close callback by a plugin, returns the rows to that callback. Returns the parent view.
     */
    public static FormView pick(ListView picker, int... rows) {
        FormView parent = picker.getParentView();
        done(picker, () -> {
            picker.billList().select(rows);
            ListSelectedRowCollection selected = picker.billList().getSelectedRows();
            List<Object> ids = new ArrayList<>();
            selected.forEach(r -> ids.add(r.getPrimaryKeyValue()));
            if (picker.f7Field != null && parent instanceof ListView) {
                ((ListView) parent).controlFilters().getFilters().put(picker.f7Field, new ControlFilter(ids));
                ((ListView) parent).reload();
            } else if (picker.f7Field != null && picker.getFormShowParameter().getCloseCallBack() == null) {
                Field field = parent.model.fieldOf(picker.f7Field);
                Object value = "mulbasedata".equals(field.type) ? ids : ids.isEmpty() ? null : ids.get(0);
                parent.getModel().setValue(picker.f7Field, value, picker.f7Row);
            } else {
                picker.returnDataToParent(selected);
            }
            picker.close();
        });
        return parent;
    }

    /**
     * Clicks a hyperlink: in a list, the field of a row (billListHyperLinkClick, then unless
     * cancelled the bill opens for viewing); in a form, an entry field of a row (the row becomes
     * current; a field the grid packed without a link does nothing).
     */
    public static FormView clickLink(FormView view, String fieldName, int row) {
        return done(view, () -> {
            if (view instanceof ListView) {
                ListView list = (ListView) view;
                list.billList().select(row);
                HyperLinkClickArgs args = new HyperLinkClickArgs(list.billList(), fieldName, row);
                list.fireList(pl -> pl.billListHyperLinkClick(args));
                if (!args.isCancel()) {
                    list.showBill(OperationStatus.VIEW, list.billList().getRows().get(row).getPkValue(), false);
                }
                return;
            }
            Field entry = view.model.entryOf(fieldName);
            view.model.setEntryCurrentRowIndex(entry.name, row);
            EntryGrid grid = view.getControl(entry.name);
            PackageDataEvent pack = new PackageDataEvent(grid, view.model.getEntryRowEntity(entry.name, row));
            grid.getPackageDataListeners().forEach(l -> l.accept(pack));
            if (pack.getNoLinkKey().contains(fieldName)) {
                return;
            }
            for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperListeners())) {
                l.hyperLinkClick(new HyperLinkClickEvent(grid, fieldName, row));
            }
        });
    }

    /** Clicks a node of a tree (it gets the focus). */
    public static FormView clickNode(FormView view, String treeKey, String nodeId) {
        TreeView tree = view.getControl(treeKey);
        TreeNode node = tree.find(nodeId);
        return done(view, () -> tree.click(node == null ? null : node.getParentid(), nodeId));
    }

    /** Searches for a text in a search box. */
    public static FormView search(FormView view, String searchKey, String text) {
        Search search = view.getControl(searchKey);
        return done(view, () -> {
            for (SearchEnterListener l : new ArrayList<>(search.getEnterListeners())) {
                l.search(new SearchEnterEvent(search, text));
            }
        });
    }

    /** Picks a page of a tab container. */
    public static FormView selectTab(FormView view, String tabKey, String pageKey) {
        Tab tab = view.getControl(tabKey);
        return done(view, () -> tab.select(pageKey));
    }

    /** What a view shows: values, entries, control states, notifications, messages, opened forms. */
    public static String show(FormView view) {
        return view.show();
    }

    /** Runs an action and what the client was asked to do; gives the view it opened, else the view. */
    private static FormView done(FormView view, Runnable action) {
        FormView before = FormView.lastOpened;
        action.run();
        FormView.runLater();
        FormView opened = FormView.lastOpened;
        return opened != before && !opened.isClosed() ? opened : view;
    }
}
