/*
 * Hosts the home-page workbench, whose filters drive four card forms embedded in it. Each card
 * stores its page id in this form's page cache under its form id, and refreshCard uses that key to
 * find and refresh the card. Before binding, the date range is set, the month is moved to the
 * latest matching check plan, the date or month field is shown according to the check method, and
 * every card is refreshed. Changing the check method, date or month, or pressing the refresh
 * button, refreshes the cards again.
 */
package kd.fi.fcc.formplugin.homepage;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;

/**
 * kd.fi.fcc.formplugin.homepage.HomePageFormPlugin  首页工作台
 */
public class HomePageFormPlugin extends AbstractFormPlugin {

	private static final String CHECK_METHOD = "checkmethod";
	private static final String DAY_CHECK = "day_check";
	private static final String MONTH_CHECK = "month_check";
	private static final String DATE_SEARCH = "date";
	private static final String MONTH_SEARCH = "month";
	private static final String REFRESH_BTN = "bar_refresh";
	private static final String DOTASK_CARD = "fcc_apphome_dotask_card";
	private static final String PROCESS_CARD = "fcc_apphome_process_card";
	private static final String PENDING_CARD = "fcc_apphome_pending_card";
	private static final String ORGRATE_CARD = "fcc_apphome_orgrate_card";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar button clicks are delivered to itemClick.
		addItemClickListeners(new String[] {"toolbarap"});
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		//初始化数据-日期-月份
		//important,set init data range and date range
		WorkBenchFormUtils.setDateRange(this.getView(), MONTH_SEARCH, DATE_SEARCH);

		// The filter selects plans whose month is not after now, whose planstatus is "B" and whose
		// method is month end. The query sorts them by month descending.
		QFilter qFilter = new QFilter(MONTH_SEARCH, "<=", new Date());
		qFilter.and("planstatus", "=", "B");
		qFilter.and("method","=",CheckoutCycleEnum.MONTH_END.getValue());
        Map<Object, DynamicObject> plans = BusinessDataServiceHelper.loadFromCache("fcc_checkout_plan",
                "id,number,name,method,month,planstatus",
                new QFilter[]{qFilter},
                "month desc");
        List<DynamicObject> values = new ArrayList<>(plans.values());
        // The first returned value sets the month field; with no matching plan the month stays as
        // setDateRange left it.
        if(values.size()>0)
        {
            DynamicObject plan = values.get(0);
            Date month = plan.getDate(MONTH_SEARCH);
            getModel().setValue(MONTH_SEARCH,month);
        }
		//判断控件显隐
		String checkMethod = (String)(this.getModel().getValue(CHECK_METHOD));
		showDateSearchControl(checkMethod);
		
		//刷新卡片数据
		refreshCard(DOTASK_CARD);
		refreshCard(PROCESS_CARD);
		refreshCard(PENDING_CARD);
		refreshCard(ORGRATE_CARD);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        if(CHECK_METHOD.equals(propertyName))
        {
        	//判断控件显隐
        	String checkMethod = (String)(this.getModel().getValue(CHECK_METHOD));
    		showDateSearchControl(checkMethod);
        	refreshCard(DOTASK_CARD);
    		refreshCard(PROCESS_CARD);
    		refreshCard(PENDING_CARD);
    		refreshCard(ORGRATE_CARD);
        }
        
        if(DATE_SEARCH.equals(propertyName)||MONTH_SEARCH.equals(propertyName)) {
			//判断是否为空
			Object newValue = e.getChangeSet()[0].getNewValue();
			Date oldValue = (Date) e.getChangeSet()[0].getOldValue();
			if (null == newValue) {
				this.getModel().setValue(propertyName, oldValue);
				return;
			}
			//刷新卡片数据
    		refreshCard(DOTASK_CARD);
    		refreshCard(PROCESS_CARD);
    		refreshCard(PENDING_CARD);
    		refreshCard(ORGRATE_CARD);
        }
     
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// 刷新工作台右侧数据
		if (REFRESH_BTN.equals(key)) {
			// The date range is set again before the refresh, so the cards recompute with the
			// reset range.
			WorkBenchFormUtils.setDateRange(this.getView(),MONTH_SEARCH,DATE_SEARCH);
			//刷新卡片数据
    		refreshCard(DOTASK_CARD);
    		refreshCard(PROCESS_CARD);
    		refreshCard(PENDING_CARD);
    		refreshCard(ORGRATE_CARD);
		}
	}

	//根据检查方式框控件显隐
	private void showDateSearchControl(String checkMethod)
	{
		// A check method other than these two values leaves both fields' visibility as it was.
		if(DAY_CHECK.equals(checkMethod)) {
			this.getView().setVisible(true, DATE_SEARCH);
	        this.getView().setVisible(false, MONTH_SEARCH);
		}else {
			if(MONTH_CHECK.equals(checkMethod))
			{
				this.getView().setVisible(true, MONTH_SEARCH);
				this.getView().setVisible(false, DATE_SEARCH);
			}
		}
	}
	
	//刷新卡片
	private void refreshCard(String cardName)
	{
		// The page id is the one the card stored in its afterCreateNewData. A blank id or a view
		// that cannot be found is skipped without error.
		String cardPageId = this.getView().getPageCache().get(cardName);
		if(StringUtils.isNotBlank(cardPageId))
		{
			IFormView childView = this.getView().getView(cardPageId);
			if(null != childView) {
				// The child view is refreshed, then its pending actions are sent to the client
				// together with this form's response.
				childView.updateView();
				this.getView().sendFormAction(childView);
			}
		}
	}


}
