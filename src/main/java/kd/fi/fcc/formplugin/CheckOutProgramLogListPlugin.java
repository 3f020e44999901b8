/*
 * Adjusts the filter panel of the checkout program log list. Before an F7 selection is opened from
 * a filter, it narrows the choices for the organization and plan filters. When the filters are set
 * up, it clears the organization filter's default value.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CheckOutProgramLogListPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        switch (fieldName){
            // Only when an enabled checkout view exists does the selector get two parameters: one
            // limits it to leaf organizations and one gives that view's scheme number. Otherwise
            // the selector opens without them.
            case "eorg.id": {
                DynamicObject fccView = BusinessDataServiceHelper.loadSingleFromCache("fcc_checkout_view", "id,number", new QFilter[]{new QFilter("enable", "=", true)});
                if (Objects.nonNull(fccView)) {
                    String number = fccView.getString("number");
                    args.addCustomParam("isOnlyDisplayOrgLeaves", true);
                    args.addCustomParam("orgViewSchemeNumber", number);
                }
                break;
            }
            // Plans offered in the selector are limited to those whose planstatus is "B" or "D".
            case "checkoutplan.id":
                List<String> planstatus = new ArrayList<>(2);
                planstatus.add("B");
                planstatus.add("D");
                args.addCustomQFilter(new QFilter("planstatus", "in", planstatus));
                break;
            default:
                break;
        }
        super.filterContainerBeforeF7Select(args);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        FilterColumn filterColumn = args.getFilterColumn("eorg.id");
        // An empty default leaves the organization filter unset when the list first opens.
        filterColumn.setDefaultValue("");
        super.filterContainerInit(args);
    }
}
