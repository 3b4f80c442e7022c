/*
 * Wraps EntityMetadataCache table-definition lookups and turns failures into either a localized
 * message or a KDBizException.
 */
package kd.bos.botp.linkquery;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.exception.KDBizException;

/**
 * @Description: 关联关系工具类。
 */
public class LinkQueryUtil {

    /** 
    * @Description: 通过tableId获取表格的实体标识，获取失败时返回错误信息。
    * @Param: [tableId] 
    */
    public static String loadTableDefine(Long tableId) {
        // On any exception, the returned string is a localized message naming tableId rather than
        // an entity key, so the result alone does not tell success from failure.
        String entityKey = "";
        try {
            entityKey = EntityMetadataCache.loadTableDefine(tableId).getEntityKey();
        } catch (Exception e) {
            entityKey = String.format(ResManager.loadKDString("根据tableId,找不到表格定义：%s", "LinkQueryUtil_1", "bos-botp-dao"), tableId);
        }
        return entityKey;
    }

    /**
     * 获取表格定义
     */
    public static TableDefine loadTableDefine(String entityNumber, String entityKey) {
        try {
            return EntityMetadataCache.loadTableDefine(entityNumber, entityKey);
        } catch (Exception e) {
            // The cause's message is copied into the new exception's text, but the cause itself is
            // not attached.
            throw new KDBizException(String.format(ResManager.loadKDString("获取tableDefine异常：%s", "LinkQueryUtil_0", "bos-botp-dao"), e.getMessage()));
        }
    }
}
