/*
 * Checks each entry row of the bills against material settings and organization relationships.
 * Each of the four row checks is on by default and is turned off only when the validation's custom
 * parameter sets its name to "false". The material check looks at the VMI flag and suite-related
 * sales fields. The inspection org must be allowed for the row's inventory org, and the settlement
 * and inventory orgs must be allowed for the header sales org. Allowed org lists come from org
 * relations, fall back to permitted orgs when empty, and are cached for the life of the validator
 * instance.
 */
package kd.scmc.sm.validator.returnap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MethodParameterUtil;

public class SaleReturnApplyOtherValidator extends AbstractValidator {

	private static final String IS_CHECK_MATERIAL = "ischeckmaterial";
	private static final String IS_CHECK_INSPECT_ORG = "ischeckinspectorg";
	private static final String IS_CHECK_ENTRY_SETTLE_ORG = "ischeckentrysettleorg";
	private static final String IS_CHECK_ENTRY_INV_ORG = "ischeckentryinvorg";
	private static final String IS_CHECK_PRODUCT_TYPE = "ischeckproducttype";

	/**
	 * Keys are an org id plus a field suffix, for example "100entrysettleorg", so rows and bills
	 * sharing an org reuse one lookup. An empty cached list counts as a miss and is looked up
	 * again.
	 */
	private final Map<String, List<Long>> orgCache = new HashMap<>(32);

	@Override
	public Set<String> preparePropertys() {
		Set<String> prepareProperties = super.preparePropertys();
		// When the helper judges the base set null, a new set is used so the adds below don't
		// fail.
		if (CommonUtils.isNull(prepareProperties)) {
			prepareProperties = new HashSet<>();
		}
		prepareProperties.add("biztype");
		prepareProperties.add("material");
		prepareProperties.add("entryinvorg");
		prepareProperties.add("inspectorg");
		prepareProperties.add("producttype");
		prepareProperties.add("entrysettleorg");
		prepareProperties.add("org");
		return prepareProperties;
	}

	@Override
	public void validate() {

		// The parameters are parsed once per validate call and shared by every bill and row.
		Map<String, String> validParams = this.getValidParams();

		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			boolean isVmi = false;
			DynamicObject bizType = bill.getDynamicObject("biztype");
			// A business type whose domain is "6" sets isVmi. Only validateMaterial uses this
			// flag.
			if (bizType != null && "6".equals(bizType.getString("domain"))) {
				isVmi = true;
			}

			DynamicObject saleOrg = bill.getDynamicObject("org");
			// A missing sales org gives id 0, which is then used as both the relation lookup id
			// and the cache key prefix.
			Long saleOrgId = (saleOrg == null) ? Long.valueOf(0L) : (Long) saleOrg.getPkValue();
			DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
			if (entries != null) {
				for (int i = 0; i < entries.size(); i++) {
					DynamicObject row = entries.get(i);
					// Only the literal "false" disables a check, so an absent parameter (null) or
					// any other value keeps it on. For example,
					// {"name":"ischeckmaterial","val":"false"} turns off the material check alone.
					if (!"false".equals(validParams.get(IS_CHECK_MATERIAL))) {
						this.validateMaterial(dataEntity, row, i, isVmi);
					}
					if (!"false".equals(validParams.get(IS_CHECK_INSPECT_ORG))) {
						this.validateInspectOrg(dataEntity, row, i);
					}
					if (!"false".equals(validParams.get(IS_CHECK_ENTRY_SETTLE_ORG))) {
						this.validateEntrySettleOrg(saleOrgId, dataEntity, row, i);
					}
					if (!"false".equals(validParams.get(IS_CHECK_ENTRY_INV_ORG))) {
						this.validateEntryInvOrg(saleOrgId, dataEntity, row, i);
					}
				}
			}
		}
	}

	/**
	 * Reads "customparameter" from the validation settings as a list of maps with "name" and
	 * "val". If a name repeats, the later value wins. A null parse result leaves the map empty, so
	 * every check stays on.
	 */
	private Map<String, String> getValidParams() {
		Map<String, String> validParams = new HashMap<>(16);
		String customParameter = (String) getValidation().get("customparameter");
		List<Map<String, String>> params = MethodParameterUtil.fromJsonString(customParameter);
		if (params != null) {
			for (Map<String, String> map : params) {
				validParams.put(map.get("name"), map.get("val"));
			}
		}
		return validParams;
	}

	/**
	 * The row's material field holds the material's sales info, and its masterid is the material
	 * master. If either is missing, the row is skipped. Each finding is reported at Error level.
	 */
	private void validateMaterial(ExtendedDataEntity dataEntity, DynamicObject row, int rowIndex, boolean isVmi) {
		DynamicObject materialSalInfo = row.getDynamicObject("material");
		if (materialSalInfo == null) {
			return;
		}
		DynamicObject material = materialSalInfo.getDynamicObject("masterid");
		if (material == null) {
			return;
		}
		/*
		 * SaleReturnApplyOtherValidator_0=物料明细第%1$s行业务类型领域为VMI,物料编码“%2$s”不是可VMI的物料。
		 * SaleReturnApplyOtherValidator_1=物料明细第%1$s行%2$s（%3$s）物料的套件为“否”时，物料销售信息中定价方式、套件发货方式、套件退货方式、单据套件结构控制都必须为空。
		 */
		if (isVmi && !material.getBoolean("enablevmi")) {
			String tipMsg = String.format(ResManager.loadKDString("物料明细第%1$s行业务类型领域为VMI,物料编码“%2$s”不是可VMI的物料。",
					"SaleReturnApplyOtherValidator_0", "scmc-sm-opplugin", new Object[0]), rowIndex + 1,
					materialSalInfo.getDynamicObject("masterid").getString("number"));
			addMessage(dataEntity, tipMsg, ErrorLevel.Error);
		}
		// 非套件物料的定价方式、套件发货方式、套件退货方式、单据套件结构控制必须为空
		if (!material.getBoolean("suite")) {
			// Applies only when suite is false. Any one of the four sales-info fields being
			// non-empty gives one message for the row.
			if (StringUtils.isNotEmpty(materialSalInfo.getString("pricemodel")) || StringUtils.isNotEmpty(materialSalInfo.getString("kittransfermodel"))
					|| StringUtils.isNotEmpty(materialSalInfo.getString("kitreturnmodel"))
					|| StringUtils.isNotEmpty(materialSalInfo.getString("kitstructctl"))) {
				String tipMsg = String.format(ResManager.loadKDString(
						"物料明细第%1$s行%2$s（%3$s）物料的套件为“否”时，物料销售信息中定价方式、套件发货方式、套件退货方式、单据套件结构控制都必须为空。",
						"SaleReturnApplyOtherValidator_1", "scmc-sm-opplugin", new Object[0]), rowIndex + 1,
						material.getString("name"), material.getString("number"));
				addMessage(dataEntity, tipMsg, ErrorLevel.Error);
			}
		}
	}

	/**
	 * Unlike the two checks below, the allowed list here depends on the row's inventory org, not
	 * on the header sales org. The row is skipped when either org is missing.
	 */
	private void validateInspectOrg(ExtendedDataEntity dataEntity, DynamicObject row, int rowIndex) {
		DynamicObject entryInvOrg = row.getDynamicObject("entryinvorg");
		DynamicObject inspectOrg = row.getDynamicObject("inspectorg");
		if (entryInvOrg == null || inspectOrg == null) {
			return;
		}
		Long entryInvOrgId = (Long) entryInvOrg.getPkValue();
		String key = entryInvOrgId + "inspectorg";
		List<Long> inspectOrgIds = this.orgCache.get(key);
		if (inspectOrgIds == null || inspectOrgIds.isEmpty()) {
			// The lookup uses view type "06", includes the inventory org itself, and falls back to
			// all permitted orgs when it returns nothing.
			inspectOrgIds = OrgHelper.getOrgRelationIncludeSelf(entryInvOrgId, "", "06", "toorg");
			if (inspectOrgIds.isEmpty()) {
				inspectOrgIds = this.getAllValidOrg(dataEntity, "06");
			}
			this.orgCache.put(key, inspectOrgIds);
		}
		// A list that is still empty after the fallback means no restriction, so the row passes.
		if (!inspectOrgIds.isEmpty() && !inspectOrgIds.contains(inspectOrg.getPkValue())) {
			/*
			 * SaleReturnApplyOtherValidator_2=物料明细第%1$s行质检组织“%2$s”，不是库存组织可用的质检组织。
			 */
			this.addErrorMessage(dataEntity,
					String.format(ResManager.loadKDString("物料明细第%1$s行质检组织“%2$s”，不是库存组织可用的质检组织。",
							"SaleReturnApplyOtherValidator_2", "scmc-sm-opplugin", new Object[0]), rowIndex + 1,
							inspectOrg.getString("number")));
		}
	}

	/**
	 * The cache key uses the header sales org, so every row of bills with the same sales org
	 * shares one list.
	 */
	private void validateEntrySettleOrg(Long saleOrgId, ExtendedDataEntity dataEntity, DynamicObject row,
			int rowIndex) {
		DynamicObject entrySettleOrg = row.getDynamicObject("entrysettleorg");
		if (entrySettleOrg == null) {
			return;
		}
		Long entrySettleOrgId = (Long) entrySettleOrg.getPkValue();
		String key = saleOrgId + "entrysettleorg";
		List<Long> settleOrgIds = this.orgCache.get(key);
		if (settleOrgIds == null || settleOrgIds.isEmpty()) {
			// For example, sales org 100 gives the key "100entrysettleorg" and a relation lookup
			// with "03" and "10". A row whose settlement org id is not in the result gets an
			// error.
			settleOrgIds = OrgHelper.getOrgRelationIncludeSelf(saleOrgId, "03", "10", "toorg");
			if (settleOrgIds.isEmpty()) {
				settleOrgIds = getAllValidOrg(dataEntity, "10");
			}
			this.orgCache.put(key, settleOrgIds);
		}
		if (!settleOrgIds.isEmpty() && !settleOrgIds.contains(entrySettleOrgId)) {
			/*
			 * SaleReturnApplyOtherValidator_4=物料明细第%1$s行的结算组织“%2$s”不是销售组织可用的结算组织。
			 */
			this.addErrorMessage(dataEntity, String.format(
					ResManager.loadKDString("物料明细第%1$s行的结算组织“%2$s”不是销售组织可用的结算组织。",
							"SaleReturnApplyOtherValidator_4", "scmc-sm-opplugin", new Object[0]),
					rowIndex + 1, entrySettleOrg.getString("number")));

		}

	}

	/**
	 * Works the same way as the settlement check, with view type "05" and the key suffix
	 * "entryinvorg". That suffix keeps its entries apart from the inspection keys even when the
	 * org ids are equal.
	 */
	private void validateEntryInvOrg(Long saleOrgId, ExtendedDataEntity dataEntity, DynamicObject row, int rowIndex) {
		DynamicObject entryInvOrg = row.getDynamicObject("entryinvorg");
		if (entryInvOrg == null) {
			return;
		}
		Long entryInvOrgId = (Long) entryInvOrg.getPkValue();
		String key = saleOrgId + "entryinvorg";
		List<Long> invOrgIds = this.orgCache.get(key);
		if (invOrgIds == null || invOrgIds.isEmpty()) {
			invOrgIds = OrgHelper.getOrgRelationIncludeSelf(saleOrgId, "03", "05", "toorg");
			if (invOrgIds.isEmpty()) {
				invOrgIds = this.getAllValidOrg(dataEntity, "05");
			}
			this.orgCache.put(key, invOrgIds);
		}
		if (!invOrgIds.isEmpty() && !invOrgIds.contains(entryInvOrgId)) {
			/*
			 * SaleReturnApplyOtherValidator_5=物料明细第%1$s行的库存组织“%2$s”不是销售组织可用的库存组织。
			 */
			this.addErrorMessage(dataEntity, String.format(
					ResManager.loadKDString("物料明细第%1$s行的库存组织“%2$s”不是销售组织可用的库存组织。",
							"SaleReturnApplyOtherValidator_5", "scmc-sm-opplugin", new Object[0]),
					rowIndex + 1, entryInvOrg.getString("number")));
		}

	}

	/**
	 * The fallback of all three org checks: the view type passed in decides which permitted orgs
	 * come back for this bill's entity type.
	 */
	private List<Long> getAllValidOrg(ExtendedDataEntity dataEntity, String orgViewType) {
		// The list depends on the bill's entity type name, so bills of different forms can fall
		// back to different org lists.
		return kd.scmc.sm.business.helper.OrgHelper.getHasPermissionOrg(dataEntity.getDataEntity().getDataEntityType().getName(), orgViewType);
	}
}
