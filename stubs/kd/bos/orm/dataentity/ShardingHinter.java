// Stand-in of the host platform: picks the shard of a sharded entity. The stand-in has no sharded
// tables: there is never a hint.
package kd.bos.orm.dataentity;

import kd.bos.xdb.hint.ShardingHintContext;

public class ShardingHinter {

    public static ShardingHintContext tryHint(Object entityType, Object[] ids) {
        return null;
    }
}
