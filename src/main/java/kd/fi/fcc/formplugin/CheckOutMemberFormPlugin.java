/*
 * Maintains fcc_checkout_user records, which tie an org to rows of fcc_checkout_members. The F7
 * listener hides business systems already used in those rows and limits member selection to a
 * single user. afterCreateNewData chooses the default org for a new record. beforeImportData stops
 * an import whose org already has a saved fcc_checkout_user record.
 */
package kd.fi.fcc.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class CheckOutMemberFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	private static final Log log = LogFactory.getLog(CheckOutMemberFormPlugin.class);

	/**
	 * 实体ID
	 */
	private static final String ENTITY = "fcc_checkout_user";
	private static final String BUSINESS_SYSTEM_ID = "businesssystem";

	private static final String ORG = "org";

	private static final String MEMBERID = "member";

	private static final String SUB_ENTITY = "fcc_checkout_members";

	private static final String FCC_BIZSYSTEM_ID = "masterid";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// One plugin instance listens on both pickers, and beforeF7Select branches on the property
		// name.
		BasedataEdit businessSystem = this.getView().getControl(BUSINESS_SYSTEM_ID);
		businessSystem.addBeforeF7SelectListener(this);

		UserEdit memberId = this.getView().getControl(MEMBERID);
		memberId.addBeforeF7SelectListener(this);

	}

	@SuppressWarnings("unchecked")
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		IDataModel model = this.getModel();
		if (evt.getProperty().getName().equals(BUSINESS_SYSTEM_ID)) {

			// 根据业务系统ID取值，剔除已经存在当前分录的业务系统
			DynamicObjectCollection fcc_checkout_members = model.getEntryEntity(SUB_ENTITY);
			// Rows with no businesssystem yield null and are dropped before the ids are read. For
			// example, rows with systems whose masterid is 11 and 12, plus one empty row, give ids
			// [11, 12], so the picker shows only systems whose masterid is not 11 or 12.
			List<DynamicObject> dynamicObjects = fcc_checkout_members.stream()
					.map(r -> r.getDynamicObject(BUSINESS_SYSTEM_ID)).collect(Collectors.toList());
			List<Object> ids = dynamicObjects.stream().filter(r -> r != null).map(r -> r.get(FCC_BIZSYSTEM_ID))
					.collect(Collectors.toList());

			// 剔除已存在的id
			QFilter qFilter = new QFilter(FCC_BIZSYSTEM_ID, "not in", ids);
			evt.getCustomQFilters().add(qFilter);
		}

		if (evt.getProperty().getName().equals(MEMBERID)) {
			// The cast expects a list picker.
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			// 设置单用户选择
			listShowParameter.setMultiSelect(false);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		long currUserId = UserServiceHelper.getCurrentUserId();
		long orgId = UserServiceHelper.getUserMainOrgId(currUserId);

		// 判断用户是否为空组织
		if (orgId == 0L) {
			getView().showTipNotification(ResManager.loadKDString("当前用户未分配组织。",
					"CheckOutMemberFormPlugin_0", "fi-fcc-formplugin", new Object[0]));
		}

		// 归属组织：所选组织存在已启用的下级组织时清空，否则使用该组织
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue(ORG);
		// The candidate org is the model's org when one is set, otherwise the user's main org.
		long inOrgId = orgId;
		String inOrgName = "";
		if (org != null) {
			inOrgId = org.getLong("id");
			inOrgName = org.getString("name");

		}

		// The query looks for bos_org_structure rows in view 10 whose parent is the candidate and
		// whose org has enable "1". For example, a candidate org 100 with one such child sets org
		// to 0L and returns.
		QFilter[] qFilters = new QFilter("view", "=", 10)
				.and(new QFilter("org.enable", "=", "1"))
				.and(new QFilter("parent", "=", inOrgId))
				.toArray();
		boolean hasEnabledChild = QueryServiceHelper.exists("bos_org_structure", qFilters);
		if (hasEnabledChild) {
			getModel().setValue(ORG, 0L);
			return;
		}
		// Otherwise that org is used: the model's org, else the user's main org. A user with no
		// main org (0) leaves org empty.
		if (inOrgId != 0L) {
			getModel().setValue(ORG, inOrgId);
		}
	}

	@Override
	public void beforeImportData(final BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		final Map<String, Object> data = e.getSourceData();
		log.info("CheckOutMemberListPlugin beforeImportData data:" + JSON.toJSONString(data));
		@SuppressWarnings("unchecked")
		Map<String, Object> org = (Map<String, Object>) data.get(ORG);
		// A row with no org in its source data skips the check.
		if (null == org || org.isEmpty()) {
			return;
		}
		// The org id is cast to Long, so the source data must hold a Long under "id".
		Long orgId = (Long) org.get("id");
		// Any existing record for this org aborts the import with an error that names the org of
		// the first record found.
		DynamicObject[] existingUsers = BusinessDataServiceHelper.load(ENTITY,
				ORG, 
				new QFilter[] { new QFilter(ORG, "=", orgId) });
		if (null == existingUsers || existingUsers.length <= 0) {
			return;
		}

		DynamicObject dynamicObject = existingUsers[0];
		DynamicObject orgDynamic = dynamicObject.getDynamicObject(ORG);
		String orgName = orgDynamic.getString("name");
		throw new KDBizException(String.format(ResManager.loadKDString("“核算组织” 值 “%1$s” 已存在，请输入其他值。",
				"CheckOutMemberFormPlugin_1", "fi-fcc-formplugin", new Object[0]), orgName));

	}

}
