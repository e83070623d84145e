/*
 * Applies an activated change bill back onto the original sales order it was made from. For each
 * bill of the "active" operation, it finds the sm_salorder in the same org whose billno equals the
 * change bill's srcbillno. It copies header fields and raises the version and change status. It
 * then replays the row changes marked on billentry (with its nested orderdeliverentry) and on
 * recplanentry, matching rows by source entry ids. The static field lists, reached through
 * protected getters that subclasses can override, decide what is copied on updated rows. A per-org
 * parameter from getPerformCtlOrgs chooses between a direct save and the full save operation.
 */
package kd.scmc.sm.opplugin.order;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.sm.business.custom.ext.bizextplugin.XSalOrderSynOrderStatusImpl;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.SalOrderRecPlanHelper;
import kd.scmc.sm.enums.ChangeStatusEnum;
import kd.scmc.sm.enums.ChangeTypeEnum;
import kd.scmc.sm.util.CommonUtils;
import kd.scmc.sm.util.DynamicObjUtils;
import kd.scmc.sm.validator.order.XSalActiveValidator;
import kd.sdk.scmc.sm.extpoint.IXSalOrderCasePlugin;

/*
 *销售订单激活后，变更订单信息
 */
public class XSalOrderBillActiveOp extends AbstractOperationServicePlugIn {
    /**
     * Used only to log a failed entity metadata lookup while building a save error message.
     */
    private static Log log = LogFactory.getLog(XSalOrderBillActiveOp.class);
    /**
     * Entry fields copied from an updated change row onto its matching original billentry row;
     * returned by getEntrySynField.
     */
    private static final String[] entryFields = new String[]{"qty", "baseqty", "kitqty", "parentqty", "bom", "price",
            "priceandtax", "taxrate", "amount", "amountandtax", "curamount", "curamountandtax", "curtaxamount",
            "discountamount", "taxamount", "remark", "iscontrolqty", "deliverratedown", "deliverrateup",
            "deliverqtyup", "deliverqtydown", "deliverbaseqtydown", "deliverbaseqtyup", "auxqty", "supplier"};
    /**
     * Header fields copied from the change bill onto the original order for every activated bill;
     * returned by getSynField.
     */
    private static final String[] fields =
            new String[]{"comment", "operatorgroup", "operator", "dept", "linkman", "receiveaddress", "reclinkman",
                    "totalallamount", "totalamount", "totaltaxamount", "curtotalamount", "curtotalallamount", "address"};
    /**
     * Receipt plan fields copied onto a matching recplanentry row when the change row is marked as
     * an update.
     */
    private static final String[] recEntryFields =
            new String[]{"r_itemname", "r_duedate", "r_recadvancerate", "r_recadvanceamount", "r_needrecadvance",
                    "r_unremainamount", "r_relbillno"};// 收款计划分录
    /**
     * Delivery plan fields copied onto a matching orderdeliverentry sub-row when the change
     * sub-row is marked as an update.
     */
    private static final String[] deliverEntryFields =
            new String[]{"d_plandeliverydate", "d_planqty", "d_remark", "d_plandate"};// 销售出库计划分录

    /**
     * Adds field keys to those the framework loads onto the data entities handed to validators and
     * to the operation. endOperationTransaction still reloads every bill in full.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("billno");
        keys.add("org");
        keys.add("activestatus");
        keys.add("billstatus");
        keys.add("linkmanphone");
        keys.add("srcid");
        keys.add("entrychangetype");
        keys.add("linetype");
        keys.add("baseqty");
        keys.add("recentrychangetype");
        keys.add("r_recadvanceamount");
        keys.add("r_recamount");
        keys.add("deliverbaseqtyup");
        keys.add("amountandtax");
        keys.add("aramount");
        keys.add("totalallamount");
        keys.add("srcbillentryid");
        keys.add("creator");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new XSalActiveValidator());
        e.addValidator(SalOrderRecPlanHelper.getRecAmountValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        try (TraceSpan traceSpan = Tracer.create("XSalOrderBillActiveOp",
                "endOperationTransaction" + e.getOperationKey())) {
            if ("active".equals(e.getOperationKey()) && !CommonUtils.isNull(e.getDataEntities())) {
                DynamicObject[] bills = e.getDataEntities();
                // Collects primary keys so all bills can be batch-loaded with the full type of the
                // first bill. This assumes every entity in the batch shares that type.
                Object[] billsPK = new Object[bills.length];
                for (int i = 0; i < bills.length; i++) {
                    billsPK[i] = bills[i].getPkValue();
                }
                DynamicObject[] billDOs = BusinessDataServiceHelper.load(billsPK, bills[0].getDynamicObjectType());

                // Gathers each bill's org id so the control parameter can be read once for the
                // whole batch instead of once per bill.
                List<Long> allOrgs = new ArrayList<>(2);
                for (int i = 0; i < billDOs.length; i++) {
                    DynamicObject billDO = billDOs[i];
                    allOrgs.add((Long)billDO.getDynamicObject("org").getPkValue());
                }
                //获取启用控制的组织
                Set<Long> controlOrg = getPerformCtlOrgs("conm", "15",allOrgs, "fsalorderctrl");
                for (int q = 0; q < bills.length; q++) {
                    DynamicObject bill = bills[q];
                    // Reloads the change bill in full by id and entity name, so srcbillno,
                    // version, creator and all entries are present whatever keys were prepared.
                    bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());
                    String srcBillNo = bill.getString("srcbillno");
                    Long orgId = (Long) bill.getDynamicObject("org").getPkValue();

                    // The original order is identified by org plus billno equal to the change
                    // bill's srcbillno. Only its id is fetched here, and the full object is loaded
                    // only if a match exists.
                    QFilter qFilter = new QFilter("org","=",orgId);
                    QFilter qFilter1 = new QFilter("billno","=", srcBillNo);
                    DynamicObject srcBillPre = BusinessDataServiceHelper.loadSingle("sm_salorder","id",new QFilter[]{qFilter,qFilter1});
                    // When no original order matches, the change bill is skipped without error and
                    // nothing is saved for it.
                    if (srcBillPre != null) {
                        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcBillPre.getPkValue(),
                                "sm_salorder");
                        // Header fields are copied as plain values, including reference objects
                        // such as operator and dept, overwriting whatever the original held.
                        String[] synFields = getSynField();
                        for (String field : synFields) {
                            srcBill.set(field, bill.get(field));
                        }
                        //修改当前版本号
                        String version = bill.getString("version");
                        if (version == null || "".equals(version) || version.equals("0") || version.equals("1.0") ) {
                            version = "1";
                        }
                        srcBill.set("version", Integer.parseInt(version) + 1);
                        srcBill.set("changestatus", ChangeStatusEnum.CHANGED.getValue());
                        // The person recorded as changer is the change bill's creator, not the
                        // user running the activation. The change date is the current server time.
                        srcBill.set("changer", bill.getDynamicObject("creator"));
                        srcBill.set("changedate", new Date(System.currentTimeMillis()));

                        // Original order entries that the change rows below are matched against by
                        // primary key.
                        DynamicObjectCollection billEntrys = srcBill.getDynamicObjectCollection("billentry");
                        //修改分录********************************************************************
                        DynamicObjectCollection xBillEntrys = bill.getDynamicObjectCollection("billentry");
                        //分录判空校验
                        if (!CommonUtils.isNull(xBillEntrys)) {
                            //修改行
                            for (int i = 0; i < xBillEntrys.size(); i++) {
                                // Each change row carries srcbillentryid, the primary key of the
                                // original row it replaces.
                                DynamicObject xBillEntry = xBillEntrys.get(i);
                                Long xSrcBillEntryID = xBillEntry.getLong("srcbillentryid");
                                //修改行
                                if (ChangeTypeEnum.UPDATE.getValue().equals(xBillEntry.get("entrychangetype"))) {
                                    for (int j = 0; j < billEntrys.size(); j++) {
                                        DynamicObject billEntry = billEntrys.get(j);
                                        Long billEntryID = (Long) billEntry.getPkValue();
                                        // Compares the primitive values because == on two Long
                                        // objects compares references, and that fails for ids
                                        // outside the small cached range.
                                        if (xSrcBillEntryID.longValue() == billEntryID.longValue()) {
                                            // Overridable list of fields to copy. Fields not
                                            // listed keep the original's values even if they
                                            // changed on the change bill.
                                            String[] entryFields = getEntrySynField();
                                            for (String field : entryFields) {
                                                billEntry.set(field, xBillEntry.get(field));
                                            }
                                            //修改分录子项
                                            DynamicObjectCollection xDeliverBillEntrys = xBillEntry.getDynamicObjectCollection("orderdeliverentry");
                                            DynamicObjectCollection deliverBillEntrys = billEntry.getDynamicObjectCollection("orderdeliverentry");
                                            //判空
                                            if (!CommonUtils.isNull(xDeliverBillEntrys)) {
                                                for (int k = 0; k < xDeliverBillEntrys.size(); k++) {
                                                    DynamicObject xDeliverBillEntry = xDeliverBillEntrys.get(k);
                                                    // srcbilldeliverentryid holds the primary key of the
                                                    // original delivery sub-row this change sub-row
                                                    // points to.
                                                    Long xSrcDeliverBillEntryID = xDeliverBillEntry.getLong("srcbilldeliverentryid");
                                                    //修改行
                                                    if (ChangeTypeEnum.UPDATE.getValue().equals(xDeliverBillEntry.get("delentrychangetype"))) {
                                                        String[] deliverFields = getEnableDeliverEntrySynField();
                                                        for (int r = 0; r < deliverBillEntrys.size(); r++) {
                                                            DynamicObject deliverBillEntry = deliverBillEntrys.get(r);
                                                            Long deliverBillEntryID = (Long) deliverBillEntry.getPkValue();
                                                            if (xSrcDeliverBillEntryID.longValue() == deliverBillEntryID.longValue()) {
                                                                for (String field : deliverFields) {
                                                                    deliverBillEntry.set(field, xDeliverBillEntry.get(field));
                                                                }
                                                                // Stops after the first match, since primary keys
                                                                // are unique within the collection.
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                for (int k = 0; k < xDeliverBillEntrys.size(); k++) {
                                                    DynamicObject xDeliverBillEntry = xDeliverBillEntrys.get(k);
                                                    Long xSrcDeliverBillEntryID = xDeliverBillEntry.getLong("srcbilldeliverentryid");
                                                    //删除行
                                                    if (ChangeTypeEnum.CANCEL.getValue().equals(xDeliverBillEntry.get("delentrychangetype"))) {
                                                        for (int r = 0; r < deliverBillEntrys.size(); r++) {
                                                            DynamicObject deliverBillEntry = deliverBillEntrys.get(r);
                                                            Long deliverBillEntryID = (Long) deliverBillEntry.getPkValue();
                                                            if (xSrcDeliverBillEntryID.longValue() == deliverBillEntryID.longValue()) {
                                                                deliverBillEntrys.remove(deliverBillEntry);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                //新增行
                                                for (int k = 0; k < xDeliverBillEntrys.size(); k++) {
                                                    DynamicObject xDeliverBillEntry = xDeliverBillEntrys.get(k);
                                                    if (ChangeTypeEnum.ADDNEW.getValue().equals(xDeliverBillEntry.get("delentrychangetype"))) {
                                                        DynamicObject deliverBillEntry = deliverBillEntrys.addNew();
                                                        // Copies every property of the new sub-row by name
                                                        // from the change sub-row. A property is skipped
                                                        // when the change sub-row's value is an EntryProp or
                                                        // LinkEntryProp instance.
                                                        for (int x = 0; x < deliverBillEntry.getDataEntityType().getProperties().size(); x++) {
                                                            IDataEntityProperty entityProperty = deliverBillEntry.getDataEntityType().getProperties().get(x);
                                                            if (xDeliverBillEntry.get(entityProperty.getName()) instanceof EntryProp || xDeliverBillEntry.get(entityProperty.getName()) instanceof LinkEntryProp) {
                                                                continue;
                                                            } else {
                                                                deliverBillEntry.set(entityProperty.getName(), xDeliverBillEntry.get(entityProperty.getName()));
                                                            }
                                                        }
                                                        // The added sub-row is stamped with the update
                                                        // change type rather than keeping the add-new marker
                                                        // copied from the change sub-row.
                                                        deliverBillEntry.set("delentrychangetype", ChangeTypeEnum.UPDATE.getValue());
                                                    }
                                                }
                                            }
                                            // Only the first original row with a matching key is
                                            // updated for each change row.
                                            break;
                                        }
                                    }
                                }
                            }
                            //删除行
                            for (int i = xBillEntrys.size() - 1; i >= 0; i--) {
                                DynamicObject xBillEntry = xBillEntrys.get(i);
                                Long xSrcBillEntryID = xBillEntry.getLong("srcbillentryid");
                                if (ChangeTypeEnum.CANCEL.getValue().equals(xBillEntry.get("entrychangetype"))) {
                                    for (int j = billEntrys.size() - 1; j >= 0; j--) {
                                        DynamicObject billEntry = billEntrys.get(j);
                                        Long billEntryID = (Long) billEntry.getPkValue();
                                        if (xSrcBillEntryID.longValue() == billEntryID.longValue()) {
                                            // Before the matched row is removed, rows are removed
                                            // from its orderdeliverentry collection by index.
                                            DynamicObjectCollection deliverBillEntrys = billEntry.getDynamicObjectCollection("orderdeliverentry");
                                            if (!CommonUtils.isNull(deliverBillEntrys)) {
                                                for (int a = 0; a < deliverBillEntrys.size(); a++) {
                                                    deliverBillEntrys.remove(a);
                                                }
                                            }
                                            billEntrys.remove(billEntry);
                                            break;
                                        }
                                    }
                                }

                            }
                            //新增行
                            for (int i = 0; i < xBillEntrys.size(); i++) {
                                DynamicObject xBillEntry = xBillEntrys.get(i);
                                if (ChangeTypeEnum.ADDNEW.getValue().equals(xBillEntry.get("entrychangetype"))) {
                                    DynamicObject billEntry = billEntrys.addNew();
                                    for (int k = 0; k < billEntry.getDataEntityType().getProperties().size(); k++) {
                                        IDataEntityProperty entityProperty = billEntry.getDataEntityType().getProperties()
                                                .get(k);
                                        //修改分录子项
                                        if ("orderdeliverentry".equals(entityProperty.getName())) {

                                            DynamicObjectCollection deliverBillEntrys = billEntry
                                                    .getDynamicObjectCollection("orderdeliverentry");
                                            DynamicObjectCollection xDeliverBillEntrys = xBillEntry
                                                    .getDynamicObjectCollection("orderdeliverentry");
                                            // Each delivery sub-row of the new change row gets its
                                            // own appended sub-row on the new original row.
                                            // Properties are copied by name, and those holding
                                            // EntryProp or LinkEntryProp values are skipped.
                                            if (!CommonUtils.isNull(xDeliverBillEntrys)) {

                                                for (int a = 0; a < xDeliverBillEntrys.size(); a++) {
                                                    DynamicObject xDeliverBillEntry = xDeliverBillEntrys.get(a);
                                                    DynamicObject deliverBillEntry = deliverBillEntrys.addNew();
                                                    for (int t = 0; t < deliverBillEntry.getDataEntityType().getProperties().size(); t++) {
                                                        IDataEntityProperty deliverEntityProperty = deliverBillEntry.getDataEntityType().getProperties().get(t);
                                                        if (xDeliverBillEntry.get(deliverEntityProperty.getName()) instanceof EntryProp || xDeliverBillEntry.get(deliverEntityProperty.getName()) instanceof LinkEntryProp) {
                                                            continue;
                                                        } else {
                                                            deliverBillEntry.set(deliverEntityProperty.getName(), xDeliverBillEntry.get(deliverEntityProperty.getName()));
                                                        }
                                                    }
                                                }

                                            }
                                        } else {
                                            // Non-collection properties are copied by name. The
                                            // same EntryProp / LinkEntryProp check keeps such
                                            // values from being set onto the new row.
                                            if (xBillEntry.get(entityProperty.getName()) instanceof EntryProp
                                                    || xBillEntry.get(entityProperty.getName()) instanceof LinkEntryProp) {
                                                continue;
                                            } else {
                                                billEntry.set(entityProperty.getName(),
                                                        xBillEntry.get(entityProperty.getName()));
                                            }
                                        }
                                    }
                                    // After copying, the new original row's change type is
                                    // overwritten with the update value, so the add-new marker is
                                    // not kept.
                                    billEntry.set("entrychangetype", ChangeTypeEnum.UPDATE.getValue());
                                }
                            }
                        }
                        //收款分录*********************************************************************
                        DynamicObjectCollection recBillEntrys = srcBill.getDynamicObjectCollection("recplanentry");
                        DynamicObjectCollection xRecBillEntrys = bill.getDynamicObjectCollection("recplanentry");
                        //判空
                        if (!CommonUtils.isNull(xRecBillEntrys)) {
                            //修改行
                            for (int m = 0; m < xRecBillEntrys.size(); m++) {
                                DynamicObject xRecBillEntry = xRecBillEntrys.get(m);
                                Long xSrcBillEntryID = xRecBillEntry.getLong("srcbillrecentryid");
                                // Only fields from getEnableRecEntrySynField are copied onto the
                                // matched receipt row. Other receipt fields keep the original's
                                // values.
                                if (ChangeTypeEnum.UPDATE.getValue().equals(xRecBillEntry.get("recentrychangetype"))) {
                                    String[] recplanFields = getEnableRecEntrySynField();
                                    for (int n = 0; n < recBillEntrys.size(); n++) {
                                        DynamicObject recBillEntry = recBillEntrys.get(n);
                                        Long billEntryID = (Long) recBillEntry.getPkValue();
                                        if (xSrcBillEntryID.longValue() == billEntryID.longValue()) {
                                            for (String field : recplanFields) {
                                                recBillEntry.set(field, xRecBillEntry.get(field));
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            //删除行
                            for (int m = xRecBillEntrys.size() - 1; m >= 0; m--) {
                                DynamicObject xRecBillEntry = xRecBillEntrys.get(m);
                                Long xSrcBillEntryID = xRecBillEntry.getLong("srcbillrecentryid");
                                if (ChangeTypeEnum.CANCEL.getValue().equals(xRecBillEntry.get("recentrychangetype"))) {
                                    for (int n = recBillEntrys.size() - 1; n >= 0; n--) {
                                        DynamicObject recBillEntry = recBillEntrys.get(n);
                                        Long billEntryID = (Long) recBillEntry.getPkValue();
                                        if (xSrcBillEntryID.longValue() == billEntryID.longValue()) {
                                            recBillEntrys.remove(recBillEntry);
                                            break;
                                        }
                                    }
                                }
                            }
                            //新增行
                            for (int m = 0; m < xRecBillEntrys.size(); m++) {
                                DynamicObject xPayBillEntry = xRecBillEntrys.get(m);
                                if (ChangeTypeEnum.ADDNEW.getValue().equals(xPayBillEntry.get("recentrychangetype"))) {
                                    DynamicObject payBillEntry = recBillEntrys.addNew();
                                    for (int k = 0; k < payBillEntry.getDataEntityType().getProperties().size(); k++) {
                                        IDataEntityProperty entityProperty = payBillEntry.getDataEntityType().getProperties()
                                                .get(k);
                                        if (xPayBillEntry.get(entityProperty.getName()) instanceof EntryProp
                                                || xPayBillEntry.get(entityProperty.getName()) instanceof LinkEntryProp) {
                                            continue;
                                        } else {
                                            payBillEntry.set(entityProperty.getName(),
                                                    xPayBillEntry.get(entityProperty.getName()));
                                        }
                                    }
                                    payBillEntry.set("recentrychangetype", ChangeTypeEnum.UPDATE.getValue());
                                }
                            }
                        }
                        // Tells DynamicObjUtils.resetSeq which entries to process: billentry with
                        // orderdeliverentry as its sub-entry, and recplanentry with no sub-entry.
                        // Rows were removed and appended above, so the seq values on billentry and
                        // recplanentry need to be redone.
                        Map<String,String> entryMap = new HashMap<>();
                        entryMap.put("billentry","orderdeliverentry");
                        entryMap.put("recplanentry","");
                        DynamicObjUtils.resetSeq(srcBill,entryMap);
                        // Kit sales rows get their own seq handling after the general reset.
                        KitSalesHelper.resetSeq4KitSale(srcBill);
                        // Builds an extension proxy over the ext point key, with
                        // XSalOrderSynOrderStatusImpl as the default. Through it,
                        // activeSynOrderBillStatus is called on the original order. It runs before
                        // the save so that any status it sets is written with the rest.
                        PluginProxy<IXSalOrderCasePlugin> pluginProxy = PluginProxy.create(new XSalOrderSynOrderStatusImpl(),
                                IXSalOrderCasePlugin.class, "SCMC_SM_XSSALORDERBILL_ACTIVE_SYNCSTATUS", null);
                        pluginProxy.callReplaceIfPresent(
                                c -> c.activeSynOrderBillStatus(srcBill));
                        // For controlled orgs the order is written directly with
                        // SaveServiceHelper, and no operation result is examined. Other orgs run
                        // the full "save" operation on sm_salorder and get its validation.
                        if (controlOrg.contains(orgId)){
                            SaveServiceHelper.save(new DynamicObject[] { srcBill });
                        }else {
                            OperationResult result = OperationServiceHelper.executeOperate("save","sm_salorder",new DynamicObject[]{srcBill},null);
                            // A failed save is turned into a KDBizException. The exception
                            // propagates out of endOperationTransaction, so the activation also
                            // reports failure.
                            if (!result.isSuccess()) {
                                // With no validation errors to explain the failure, the
                                // operation's overall message is used as is.
                                if (result.getValidateResult() == null
                                        || result.getValidateResult().getValidateErrors() == null
                                        || result.getValidateResult().getValidateErrors().size() <= 0) {
                                    throw new KDBizException(result.getMessage());
                                }
                                char space = ' ';
                                // Only the first validate result, and within it the first error
                                // info, shapes the message. Any further errors are not reported.
                                ValidateResult validateResult = result.getValidateResult().getValidateErrors().get(0);
                                if (validateResult.getAllErrorInfo() != null && validateResult.getAllErrorInfo().size() > 0) {
                                    OperateErrorInfo operateErrorInfo = validateResult.getAllErrorInfo().get(0);
                                    if (operateErrorInfo == null) {
                                        throw new KDBizException(result.getMessage());
                                    }
                                    // An error tied to an entity key is prefixed with that
                                    // entity's display name and the error title. For example, name
                                    // "Sales Order", title "Qty" and message "exceeds limit" give
                                    // "Sales OrderQty exceeds limit", with no space after the
                                    // name.
                                    if (StringUtils.isNotEmpty(operateErrorInfo.getEntityKey())) {
                                        String entityName = null;

                                        try {
                                            // Looking up the metadata can throw for an unknown
                                            // key. In that case the error is logged and a
                                            // localized fallback name from resource key
                                            // XSalOrderBillActiveOp_2 is used.
                                            entityName = EntityMetadataCache.getDataEntityType(operateErrorInfo.getEntityKey()).getDisplayName().getLocaleValue();
                                        } catch (Exception ex) {
                                            log.error(ex.getMessage());
                                            entityName = ResManager.loadKDString("销售订单", "XSalOrderBillActiveOp_2", "scmc-sm-opplugin",new Object[0]);
                                        }

                                        String title = operateErrorInfo.getTitle() == null ? "" : operateErrorInfo.getTitle();
                                        StringBuilder msg = new StringBuilder();
                                        msg.append(entityName == null ? "" : entityName);
                                        msg.append(title).append(space);
                                        msg.append(operateErrorInfo.getMessage());
                                        throw new KDBizException(msg.toString());
                                    }
                                    // Without an entity key, only the error info's own message is
                                    // thrown.
                                    throw new KDBizException(operateErrorInfo.getMessage());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 通过应用、视图类型获取各组织中参数 key 为 true 的组织
     */
    public static Set<Long> getPerformCtlOrgs(String appNumber, String orgViewType, List<Long> allOrg, String key) {
        String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
        AppParam appParam = new AppParam();
        appParam.setActBookId(0L);
        appParam.setAppId(appId);
        appParam.setViewType(orgViewType);
        Map<String, Map<String, Object>> map = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam, allOrg);
        HashMap<String, Object> salControlMap = new HashMap<>();
        // Flattens each org's parameter map to just the requested key. An org absent from the
        // loaded map is left out of the result.
        map.entrySet().stream().forEach(e -> {
            Map<String, Object> value = e.getValue();
            salControlMap.put(e.getKey(), value.get(key));
        });
        // String.valueOf lets both a Boolean true and the text "true" pass the filter.
        return salControlMap.entrySet().stream().filter(e -> "true".equals(String.valueOf(e.getValue()))).map(org -> Long.valueOf(org.getKey())).collect(Collectors.toSet());
    }

    /**
     * getEntrySynField:(可扩展数组返回). <br/>
     */
    protected String[] getEntrySynField() {
        return entryFields;
    }

    /**
     * getSynField:(可扩展数组返回). <br/>
     */
    protected String[] getSynField() {
        return fields;
    }

    /***
     * 收款计划
     */
    protected String[] getEnableRecEntrySynField() {
        return recEntryFields;
    }

    /***
     * 出库计划
     */
    protected String[] getEnableDeliverEntrySynField() {
        return deliverEntryFields;
    }
}
