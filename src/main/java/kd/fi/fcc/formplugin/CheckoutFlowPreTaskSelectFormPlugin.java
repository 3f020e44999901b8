/*
 * Fills a selection grid with candidate predecessor tasks passed in by the calling form, shows one
 * of two pairs of time columns depending on the checkout cycle, and returns the ids of the rows
 * the user picks. afterCreateNewData builds one entry row per map in the "taskentry" custom
 * parameter, and afterBindData hides the columns that do not apply. A click on "btnok" looks up
 * each selected grid index in the entry collection and hands the othertaskid values to the parent
 * view before closing.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;

/**
 * @desc 结账流程前置任务选择表单插件
 */
public class CheckoutFlowPreTaskSelectFormPlugin extends AbstractFormPlugin {

    /**
     * These keys name the entry grid columns and are also the keys read from each incoming map; a
     * map without a key sets that column to null.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String TASK_NUMBER = "tasknumber";
    private static final String EBIZORG = "ebizorg";
    private static final String TYPE = "type";
    private static final String BIZBOOKTYPE = "bizbooktype";
    private static final String START_DATE = "starttime";
    private static final String END_DATE = "endtime";
    private static final String START_DAYTIME = "startdaytime";
    private static final String END_DAYTIME = "enddaytime";
    private static final String OTHERTASKID = "othertaskid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click is never called for the OK button.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Map<String, Object>> taskentry = (List<Map<String, Object>>) showParameter.getCustomParam("taskentry");
        // A missing or empty "taskentry" parameter leaves the grid with no rows and skips the
        // cache update.
        if (taskentry != null && taskentry.size() > 0) {
            for (Map<String, Object> map : taskentry) {
                int newEntryRow = model.createNewEntryRow(ENTRY_ENTITY);
                model.setValue(TASK_NUMBER, map.get(TASK_NUMBER), newEntryRow);
                model.setValue(EBIZORG, map.get(EBIZORG), newEntryRow);
                // type and bizbooktype are copied as a pair, only when type is non-null and
                // non-empty; for example type "" leaves both columns unset even if bizbooktype has
                // a value.
                if (map.get(TYPE) != null && StringUtils.isNotEmpty(map.get(TYPE).toString())) {
                    model.setValue(TYPE, map.get(TYPE), newEntryRow);
                    model.setValue(BIZBOOKTYPE, map.get(BIZBOOKTYPE), newEntryRow);
                }
                model.setValue(START_DATE, map.get(START_DATE), newEntryRow);
                model.setValue(END_DATE, map.get(END_DATE), newEntryRow);
                model.setValue(START_DAYTIME, map.get(START_DAYTIME), newEntryRow);
                model.setValue(END_DAYTIME, map.get(END_DAYTIME), newEntryRow);
                model.setValue(OTHERTASKID, map.get(OTHERTASKID), newEntryRow);
            }
            // Runs once after all rows are added rather than once per row.
            this.getModel().updateCache();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String method = (String) showParameter.getCustomParam("method");
        // The month-end method hides the day-time columns; any other value, including a missing
        // parameter, hides the date columns, so exactly one pair stays visible.
        if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
            this.getView().setVisible(Boolean.FALSE, START_DAYTIME, END_DAYTIME);
        } else {
            this.getView().setVisible(Boolean.FALSE, START_DATE, END_DATE);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            // With nothing selected the form stays open and returns nothing.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "CheckoutFlowPreTaskSelectFormPlugin_0", "fi-fcc-formplugin"));
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            List<Long> selectedIds = new ArrayList<>(selectRows.length);
            // Grid row indexes are used directly as positions in the entry collection; ids are
            // collected in selection order and duplicates are kept.
            for (int selectRow : selectRows) {
                DynamicObject task = entryEntity.get(selectRow);
                long otherTaskId = task.getLong(OTHERTASKID);
                selectedIds.add(otherTaskId);
            }
            // The parent receives a List<Long> of othertaskid values.
            this.getView().returnDataToParent(selectedIds);
            this.getView().close();
        }
    }
}
