// Stand-in of the host platform: a convert rule, normal while both its entities are deployed.
package kd.bos.entity.botp;

import kd.bos.entity.EntityMetadataCache;

public class ConvertRuleElement {

    private final String sourceEntityNumber;
    private final String targetEntityNumber;

    public ConvertRuleElement(String sourceEntityNumber, String targetEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
    }

    public boolean isNormual() {
        return EntityMetadataCache.getDataEntityType(sourceEntityNumber) != null
                && EntityMetadataCache.getDataEntityType(targetEntityNumber) != null;
    }
}
