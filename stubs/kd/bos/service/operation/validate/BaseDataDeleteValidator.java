/*
 * Stand-in for the platform: the delete check the platform adds to every delete: a record that another record
 * still refers to may not be deleted.
 */
package kd.bos.service.operation.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.stub.Store;

public class BaseDataDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            long id = dataEntity.getDataEntity().getLong("id");
            Store.referrers(getEntityKey(), id).stream().findFirst().ifPresent(ref -> addErrorMessage(dataEntity,
                ResManager.loadKDString("数据已被 %s（%s）引用，不能删除。", "BaseDataDeleteValidator_0", "bos-stub",
                    ref.getDataEntityType().getName(), ref.getPkValue())));
        }
    }
}
