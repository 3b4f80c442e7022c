// Stand-in of the host platform: the metadata that the host deployed, kept in memory. The host
// (the example, the tests) puts each bill in with put(), as the platform's deployment would.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.exception.KDException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> types = new HashMap<>();
    private static final Map<String, LinkSetElement> linkSets = new HashMap<>();
    private static final Map<Long, TableDefine> tableDefines = new HashMap<>();

    public static synchronized void put(MainEntityType type, LinkSetElement linkSet, TableDefine... tables) {
        types.put(type.getName(), type);
        linkSets.put(type.getName(), linkSet);
        for (TableDefine table : tables) {
            tableDefines.put(table.getTableId(), table);
        }
    }

    public static synchronized MainEntityType getDataEntityType(String number) {
        return types.get(number);
    }

    public static synchronized LinkSetElement getLinkSet(String number) {
        return linkSets.get(number);
    }

    public static synchronized TableDefine loadTableDefine(String number, String key) {
        for (TableDefine table : tableDefines.values()) {
            if (table.getEntityNumber().equals(number) && table.getEntityKey().equals(key)) {
                return table;
            }
        }
        throw new KDException(String.format("No table definition of %s.%s", number, key));
    }

    public static synchronized TableDefine loadTableDefine(Long tableId) {
        TableDefine table = tableDefines.get(tableId);
        if (table == null) {
            throw new KDException("No table definition of table id " + tableId);
        }
        return table;
    }
}
