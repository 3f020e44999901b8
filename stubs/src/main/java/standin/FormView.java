// Stand-in for the host platform (stubs/): an open form. Opening reads standin.Meta: the plugins
// are made by class name, the model from the entity type, the controls from the field types and
// the "controls" map; then the events run in the platform order, and the forms listed under
// "embeds" open inside it as its children. It records what a person sees:
// control states, notifications, messages, a pending confirm, and the child forms it opened.
// Operations: the metadata's "operations": {key: {"set": {field: value}, "plugins": [class names]}}
// declares what an operation stores (standin.Operations) beside the work of doOperation.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class FormView implements IFormView {

    private static final Map<String, FormView> OPEN = new LinkedHashMap<>();
    private static final List<Runnable> LATER = new ArrayList<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
        "kd.bos.form.field.", "kd.bos.list.", "kd.bos.form.chart."};
    private static long nextPage;
    /** The view opened last, so that the host runner can hand it to the person. */
    static FormView lastOpened;

    protected final String formId;
    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final FormModel model;
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Boolean> rowEnable = new LinkedHashMap<>();
    private final List<String> notes = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private ConfirmCallBackListener confirm;
    private Object returnData;
    private boolean closed;

    protected FormView(String formId, FormShowParameter parameter, FormView parent) {
        this.formId = formId;
        this.parameter = parameter;
        this.parent = parent;
        this.model = new FormModel(this, Meta.type(formId));
        String pageId = "page" + (++nextPage);
        parameter.setPageId(pageId);
        OPEN.put(pageId, this);
        lastOpened = this;
    }

    /** Opens a form, a bill or (for a ListShowParameter) a list, under an optional parent view. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view = parameter instanceof ListShowParameter ? new ListView((ListShowParameter) parameter, parent)
            : new FormView(parameter.getFormId(), parameter, parent);
        if (parent != null) {
            parent.children.add(view);
        }
        view.start();
        return view;
    }

    /** Makes the plugins and controls and runs the opening events. */
    protected void start() {
        makePlugins("plugins");
        makeControls(Meta.controls(formId));
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && Boolean.TRUE.equals(parameter.getCustomParam("iscopy"))) {
            DynamicObject copy = Store.get(formId, pk);
            newIds(copy);
            model.setData(copy);
            fire(p -> p.afterCopyData(new EventObject(this)));
        } else if (pk != null) {
            model.setData(Store.get(formId, pk));
            if (parameter.getStatus() == OperationStatus.ADDNEW) {
                parameter.setStatus(OperationStatus.EDIT);
            }
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            if (parameter.getCustomParam("group") != null && model.getDataEntityType().field("group") != null) {
                model.getDataEntity().set("group", parameter.getCustomParam("group"));
            }
            // a new record's create org is the signed-in user's org
            if (model.getDataEntityType().field("createorg") != null) {
                model.getDataEntity().set("createorg", RequestContext.get().getOrgId());
            }
            model.init = true;
            fire(p -> p.afterCreateNewData(new EventObject(this)));
            model.init = false;
        }
        bind();
        for (String embed : Meta.plugins(formId, "embeds")) {
            FormShowParameter child = new FormShowParameter();
            child.setFormId(embed);
            child.getOpenStyle().setShowType(ShowType.InContainer);
            open(child, this);
            lastOpened = this;
        }
    }

    protected void bind() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    /** A copy gets new ids: the head none (0), entry rows fresh ones. */
    private static void newIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Field f = (Field) p;
            if ("entry".equals(f.type)) {
                for (DynamicObject row : (DynamicObjectCollection) obj.raw(f.name)) {
                    long old = row.getLong("id");
                    row.set("id", Store.newId());
                    if (f.tree) {
                        for (DynamicObject r : (DynamicObjectCollection) obj.raw(f.name)) {
                            if (r.getLong("pid") == old) {
                                r.set("pid", row.getLong("id"));
                            }
                        }
                    }
                }
            }
        }
    }

    protected void makePlugins(String key) {
        for (String name : Meta.plugins(formId, key)) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ClassNotFoundException e) {
                notes.add("plugin not built: " + name);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The field editors by type, then the metadata's control keys (a class name or {"type", "entity"}). */
    protected void makeControls(Map<String, Object> extra) {
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            Field f = (Field) p;
            addEditor(f);
            if ("entry".equals(f.type)) {
                for (IDataEntityProperty rp : f.entryType.getProperties()) {
                    addEditor((Field) rp);
                }
            }
        }
        for (Map.Entry<String, Object> e : extra.entrySet()) {
            JSONObject spec = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : null;
            String type = spec == null ? (String) e.getValue() : spec.getString("type");
            Control c = newControl(type);
            if (c instanceof kd.bos.list.BillList) {
                ((kd.bos.list.BillList) c).setEntityId(spec == null ? null : spec.getString("entity"));
            }
            put(e.getKey(), c);
        }
    }

    private void addEditor(Field f) {
        Control c;
        switch (f.type) {
            case "date":
                c = new DateEdit();
                break;
            case "basedata":
            case "mulbasedata":
                c = new BasedataEdit();
                break;
            case "combo":
                c = new ComboEdit();
                break;
            case "entry":
                c = f.tree ? new TreeEntryGrid() : new EntryGrid();
                break;
            case "text":
            case "localetext":
                c = new TextEdit();
                break;
            default:
                c = new Control();
        }
        put(f.name, c);
    }

    /** A control by its simple class name; kinds the code calls nothing special on (Button, Container...) are plain. */
    private static Control newControl(String simpleName) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + simpleName).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return new Control();
    }

    protected void put(String key, Control c) {
        c.bind(key, this);
        controls.put(key, c);
    }

    /** The control of a key; a key with none (a toolbar item, a panel) gets a plain control for its state. */
    public Control control(String key) {
        if (!controls.containsKey(key)) {
            put(key, new Control());
        }
        return controls.get(key);
    }

    /** Calls every plugin of this view, in order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    /** Queues what the client does after the current event (e.g. a tree node click it was asked for). */
    public void later(Runnable action) {
        LATER.add(action);
    }

    /** Runs the queued client actions (the host runner does this after each person's action). */
    static void runLater() {
        while (!LATER.isEmpty()) {
            LATER.remove(0).run();
        }
    }

    /** Notifications and messages shown, in order, as "tip: ...", "success: ...", "error: ...", "message: ...". */
    public List<String> notes() {
        return notes;
    }

    public List<FormView> children() {
        return children;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object returnData() {
        return returnData;
    }

    /** The pending confirm's callback listener, or null. */
    public ConfirmCallBackListener pendingConfirm() {
        return confirm;
    }

    /** A person answers the pending confirm: the plugins hear it under the listener's callback id. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        if (listener != null) {
            fire(p -> p.confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result)));
        }
    }

    /** An operation as a person or a plugin runs it: beforeDoOperation (cancellable), the work, afterDoOperation. */
    public OperationResult operate(String key, OperateOption option) {
        FormOperate op = FormOperate.of(key, option == null ? OperateOption.create() : option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        doOperation(key, result);
        Operations.runPlugins(this, key, op.getOption());
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, key, result)));
        return result;
    }

    /**
     * save, delete, modify and refresh work on the store, and enable / disable set a stored
     * record's enable ("1"/"0", or true/false); newentry adds an entry row, insertentry a row before
     * the current one (in a tree entry a child of it), deleteentry deletes the current row (none when the
     * entry has no rows); a key the metadata's "operations" declares with "set" sets those values
     * on the stored record and the form's data; other keys change nothing.
     */
    protected void doOperation(String key, OperationResult result) {
        DynamicObject data = model.getDataEntity();
        switch (key) {
            case "save":
                Store.save(data);
                result.getSuccessPkIds().add(data.getPkValue());
                setStatus(OperationStatus.EDIT);
                break;
            case "delete":
                Store.delete(formId, data.getPkValue());
                result.getSuccessPkIds().add(data.getPkValue());
                break;
            case "modify":
                setStatus(OperationStatus.EDIT);
                break;
            case "refresh":
                DynamicObject stored = Store.get(formId, data.getPkValue());
                if (stored != null) {
                    model.setData(stored);
                    rowEnable.clear();
                    fire(p -> p.afterLoadData(new EventObject(this)));
                    bind();
                }
                break;
            case "enable":
            case "disable":
                DynamicObject record = Store.get(formId, data.getPkValue());
                Field enable = model.getDataEntityType().field("enable");
                if (record != null && enable != null) {
                    Object value = "boolean".equals(enable.type) ? "enable".equals(key) : "enable".equals(key) ? "1" : "0";
                    record.set("enable", value);
                    Store.save(record);
                    data.set("enable", value);
                    result.getSuccessPkIds().add(data.getPkValue());
                }
                break;
            case "newentry":
                model.createNewEntryRow(operationEntry(key));
                break;
            case "insertentry":
                String entry = operationEntry(key);
                model.insertEntryRow(entry, model.getEntryCurrentRowIndex(entry));
                break;
            case "deleteentry":
                String entryKey = operationEntry(key);
                if (model.getEntryRowCount(entryKey) > 0) {
                    model.deleteEntryRow(entryKey, model.getEntryCurrentRowIndex(entryKey));
                }
                break;
            default:
                Operations.set(formId, key, data.getPkValue()).forEach(data::set);
                break;
        }
    }

    /** The entry an entry operation works on: the "entry" of the toolbar item whose "operation" it is. */
    private String operationEntry(String operateKey) {
        for (Object spec : Meta.controls(formId).values()) {
            if (spec instanceof JSONObject && operateKey.equals(((JSONObject) spec).getString("operation"))) {
                return ((JSONObject) spec).getString("entry");
            }
        }
        throw new IllegalArgumentException("no toolbar item of " + formId + " runs " + operateKey);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return formId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return OPEN.get(pageId);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            control(key).setVisible(visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            control(key).setEnabled(enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            rowEnable.put(key + "[" + row + "]", enable);
        }
    }

    /**
     * Moves the row-level locks of an entry's fields, and the entry grid's row locks, with its rows
     * (EntryGrid.movedRow).
     */
    void moveRowLocks(String entryKey, int at, int by) {
        if (getControl(entryKey) instanceof EntryGrid) {
            ((EntryGrid) getControl(entryKey)).moveRowLocks(at, by);
        }
        Map<String, Boolean> moved = new LinkedHashMap<>();
        rowEnable.forEach((k, v) -> {
            String key = k.substring(0, k.lastIndexOf('['));
            int row = Integer.parseInt(k.substring(k.lastIndexOf('[') + 1, k.length() - 1));
            Field entry = model.entryOf(key);
            int to = EntryGrid.movedRow(row, at, by);
            if (entry == null || !entry.name.equals(entryKey)) {
                moved.put(k, v);
            } else if (to >= 0) {
                moved.put(key + "[" + to + "]", v);
            }
        });
        rowEnable.clear();
        rowEnable.putAll(moved);
    }

    /** Whether a field of an entry row is enabled (a row-level setEnable), true when never set. */
    public boolean isEnabled(String key, int row) {
        return !Boolean.FALSE.equals(rowEnable.get(key + "[" + row + "]"));
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    /** Shows the data again: the bind events run anew. */
    @Override
    public void updateView() {
        bind();
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        control(key).getMetadata().putAll(metadata);
    }

    @Override
    public void showForm(FormShowParameter p) {
        if (p.getOpenStyle().getShowType() == ShowType.InContainer) {
            for (FormView c : new ArrayList<>(children)) {
                if (!c.closed && p.getOpenStyle().getTargetKey().equals(c.parameter.getOpenStyle().getTargetKey())) {
                    c.closed = true;
                    OPEN.remove(c.getPageId());
                }
            }
        }
        open(p, this);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return operate(operateKey, null);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return operate(operateKey, option);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the form; the plugin named by its CloseCallBack hears it with the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        OPEN.remove(getPageId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(
                new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    @Override
    public void showTipNotification(String message) {
        notes.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notes.add("success: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notes.add("error: " + message);
    }

    @Override
    public void showMessage(String message) {
        notes.add("message: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        notes.add("confirm: " + message);
        confirm = listener;
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String userObject) {
        showConfirm(message + (detail == null ? "" : " / " + detail), options, listener);
    }

    /** What the view shows, as text a person reads. */
    public String show() {
        StringBuilder sb = new StringBuilder("== ").append(formId).append(this instanceof ListView ? " list " : " ")
            .append(parameter.getStatus())
            .append(' ').append(getPageId()).append(closed ? " (closed)" : "");
        if (!parameter.getCustomParams().isEmpty()) {
            sb.append("\n  params: ").append(parameter.getCustomParams());
        }
        showData(sb);
        StringBuilder cs = new StringBuilder();
        for (Control c : controls.values()) {
            String state = (Boolean.FALSE.equals(c.getVisible()) ? "hidden " : "")
                + (Boolean.FALSE.equals(c.getEnabled()) ? "disabled " : "") + c.describe();
            if (!state.isBlank()) {
                cs.append("\n    ").append(c.getKey()).append(": ").append(state.trim());
            }
        }
        rowEnable.forEach((k, v) -> cs.append("\n    ").append(k).append(v ? ": enabled" : ": disabled"));
        if (cs.length() > 0) {
            sb.append("\n  controls:").append(cs);
        }
        for (String n : notes) {
            sb.append("\n  ").append(n);
        }
        if (confirm != null) {
            sb.append("\n  waiting for an answer (").append(confirm.getCallBackId()).append(')');
        }
        for (FormView c : children) {
            sb.append("\n  opened ").append(c.formId).append(' ').append(c.parameter.getOpenStyle().getShowType())
                .append(' ').append(c.getPageId()).append(c.closed ? " (closed)" : "");
        }
        return sb.toString();
    }

    /** The head values and the entry rows. */
    protected void showData(StringBuilder sb) {
        DynamicObject data = model.getDataEntity();
        sb.append("\n  ").append(brief(data));
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            Field f = (Field) p;
            if ("entry".equals(f.type)) {
                DynamicObjectCollection rows = (DynamicObjectCollection) data.raw(f.name);
                sb.append("\n  ").append(f.name).append(" (").append(rows.size()).append(" rows, current ")
                    .append(model.getEntryCurrentRowIndex(f.name)).append(')');
                for (int i = 0; i < rows.size(); i++) {
                    sb.append("\n    ").append(i).append(": ").append(brief(rows.get(i)));
                }
            }
        }
    }

    /** The non-empty values of an object: basedata by name or number, collections by size. */
    public static String brief(DynamicObject obj) {
        StringBuilder sb = new StringBuilder("{");
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Field f = (Field) p;
            Object v = obj.raw(f.name);
            String s;
            if ("entry".equals(f.type) || v == null) {
                continue;
            } else if (v instanceof DynamicObjectCollection) {
                List<Object> ids = new ArrayList<>();
                ((DynamicObjectCollection) v).forEach(r -> ids.add(r.get("fbasedataid_id")));
                s = ids.isEmpty() ? "" : ids.toString();
            } else if (f.isRef()) {
                DynamicObject ref = obj.getDynamicObject(f.name);
                s = ref == null ? "" : label(ref);
            } else {
                s = v.toString();
            }
            if (!s.isEmpty() && !(v instanceof Number && ((Number) v).doubleValue() == 0) && !Boolean.FALSE.equals(v)) {
                sb.append(sb.length() > 1 ? ", " : "").append(f.name).append('=').append(s);
            }
        }
        return sb.append('}').toString();
    }

    private static String label(DynamicObject ref) {
        for (String key : new String[] {"name", "number"}) {
            if (ref.containsProperty(key) && ref.get(key) != null && !ref.get(key).toString().isEmpty()) {
                return ref.get(key).toString();
            }
        }
        return String.valueOf(ref.getPkValue());
    }
}
