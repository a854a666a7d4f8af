/*
 * Validates forecast plan schemes before an operation and rejects each scheme that is already
 * referenced through the forecastplanscheme field of a pm_forecastplansrc or pm_forecastplanbill
 * record. It collects the ids of all entities being checked, loads the referencing records of both
 * types in two queries, and gathers the referenced scheme ids. Each referenced entity then gets a
 * fatal error. The message says it cannot be deleted when the operation key is "delete", and that
 * it cannot be modified for any other key.
 */
package kd.scmc.pm.forecastplan.opplugin.validation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UsedValidation extends AbstractValidator {

    @Override
    public void validate() {

        List<Long> ids = new ArrayList<>(16);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            Long id = (Long) data.getPkValue();
            ids.add(id);
        }
        // One filter serves both loads, matching any record whose scheme is one of the entities
        // under validation.
        QFilter[] qFilter = {new QFilter("forecastplanscheme", "in", ids)};
        DynamicObject[] stockPlanSrcBills = BusinessDataServiceHelper.load("pm_forecastplansrc", "id,forecastplanscheme", qFilter);
        DynamicObject[] stockPlanBills = BusinessDataServiceHelper.load("pm_forecastplanbill", "id,forecastplanscheme", qFilter);

        List<Long> usedIds = new ArrayList<>(16);

        for (DynamicObject stockPlanSrcBill : stockPlanSrcBills) {
            DynamicObject scheme = stockPlanSrcBill.getDynamicObject("forecastplanscheme");
            if (scheme != null) {
                usedIds.add((Long) scheme.getPkValue());
            }
        }

        for (DynamicObject stockPlanBill : stockPlanBills) {
            DynamicObject scheme = stockPlanBill.getDynamicObject("forecastplanscheme");
            if (scheme != null) {
                usedIds.add((Long) scheme.getPkValue());
            }
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            Long id = (Long) data.getPkValue();
            // A scheme referenced by both record types appears twice in usedIds, which only
            // affects list size, not the result.
            if (usedIds.contains(id)) {
                String operateKey = this.getOperateKey();
                if ("delete".equals(operateKey)) {
                    this.addMessage(dataEntity, ResManager.loadKDString("备货计划方案已经有单据引用，不可以删除。", "UsedValidation_0", "scmc-pm-forecast"), ErrorLevel.FatalError);
                } else {
                    this.addMessage(dataEntity, ResManager.loadKDString("备货计划方案已经有单据引用，不可以修改。", "UsedValidation_1", "scmc-pm-forecast"), ErrorLevel.FatalError);
                }
            }
        }
    }
}
