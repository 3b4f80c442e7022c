/*
 * Reads business-flow link rows from an entity's link tracker table and walks them upstream, from
 * target bills or entry rows back to their source bills or rows, level by level. The one-level
 * readers build a SELECT on the tracker table filtered by target bill id or target entry id. They
 * set a sharding hint when one applies and map each result row into a BFRow, with a source BFRowId
 * and a target BFRowId. The "Full" readers call those readers repeatedly, feeding each level's
 * newly found sources back in as the next level's targets. Two per-instance caches, of table id to
 * main table id and of entity number to main type, are shared by every reader.
 */
package kd.bos.botp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.PushAndDrawUtil;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * Package-private reader whose methods each run one or more tracker queries; its only state is the
 * two lookup caches, which fill on first use and are never cleared.
 */
final class EntryTrackReader
{
   private static final String FIELD_FTBILLID = "FTBillId";
   private static final String FIELD_FTID = "FTId";

   private static final String SQL_FROM = "FROM ";
   private static final String SQL_WHERE = "WHERE ";

   private static final String WHERE_FTBILLID = "FTBillId = ? ";
   private static final String WHERE_FTID = "FTId = ? ";

   /**
    * The column order matters: the result handlers read these columns by 1-based position, so
    * reordering or adding columns here means changing every rs.getLong index below.
    */
   private static final String SELECT_SBILLID_STABLEID_TBILLID_TTABLEID = "SELECT FSBillId, FSTableId, FTBillId, FTTableId ";
   private static final String SELECT_SBILLID_STABLEID_SID_TBILLID_TTABLEID_TID = "SELECT FSBillId, FSTableId, FSId, FTBillId, FTTableId, FTId ";

   /**
    * Cache from any entity or entry table id to the table id of its entity's main table, filled by
    * loadMainTableId.
    */
   private Map<Long, Long> mainTableIds = new HashMap<>();
   /**
    * Cache from entity number to its main entity type, filled by loadMainType; a failed lookup
    * throws and is not stored.
    */
   private Map<String, MainEntityType> mainTypes = new HashMap<>();

   /**
    * Returns every bill-level link reachable upstream from the given target bills, direct links
    * included, as one set. The initial capacity reads targetBillIds.length, so the array must not
    * be null here.
    */
   protected Set<BFRow> readFullUpBillBFRows(String targetEntityNumber, Long[] targetBillIds)
   {
      Set<BFRow> allEntryBFRows = new HashSet<>(targetBillIds.length);
      Set<BFRow> myEntryBFRows = readUpBillBFRows(targetEntityNumber, targetBillIds);

      allEntryBFRows.addAll(myEntryBFRows);

      // allSrcBillIds holds every source bill already seen, keyed by main table id; srcBillIds
      // holds only the ones not yet queried, which form the next level's input.
      Map<Long, Set<Long>> allSrcBillIds = new HashMap<>(myEntryBFRows.size());
      Map<Long, Set<Long>> srcBillIds = new HashMap<>(myEntryBFRows.size());

      for (BFRow myEntryBFRow : myEntryBFRows) {
         Long sMainTableId = myEntryBFRow.getSId().getMainTableId();
         Long sBillId = myEntryBFRow.getSId().getBillId();
         // addToMap returns true only when the bill id is new for that main table, so a source
         // already seen is never queued again; this is what stops a link cycle from repeating.
         if (addToMap(allSrcBillIds, sMainTableId, sBillId))
            addToMap(srcBillIds, sMainTableId, sBillId);
      }
      Set<BFRow> entryBFRows = new HashSet<>(myEntryBFRows.size());
      int count = 0;
      // walk upstream one level at a time, at most 100 levels
      while ((srcBillIds.size() > 0) && (count < 100))
      {
         // For example, if target bill 10 links to source (table 7, bill 5) and bill 5 links back
         // to bill 10, level 1 finds bill 10 already seen, queues nothing, and the loop ends after
         // one pass.
         count++;
         // The list is reused across levels, so it must be emptied before collecting this level's
         // rows; the rows were already copied into allEntryBFRows at the end of the previous pass.
         entryBFRows.clear();

         for (Map.Entry<Long, Set<Long>> entry : srcBillIds.entrySet())
         {
           Long tMainTableId = entry.getKey();
           Set<Long> tBillIds = entry.getValue();
           entryBFRows.addAll(readUpBillBFRows(tMainTableId, tBillIds.toArray(new Long[0])));
         }

         allEntryBFRows.addAll(entryBFRows);
         // Cleared only after the loop over its entries has finished, and refilled below with just
         // the sources first met at this level.
         srcBillIds.clear();

         for (BFRow bfRow : entryBFRows)
         {
           Long sMainTableId = bfRow.getSId().getMainTableId();
           Long sBillId = bfRow.getSId().getBillId();
           if (addToMap(allSrcBillIds, sMainTableId, sBillId))
            addToMap(srcBillIds, sMainTableId, sBillId);
         }
      }
      return allEntryBFRows;
   }

   /**
    * Resolves the entity's main table by loading the table define with the entity number used as
    * both number and key, then delegates to the table-id overload.
    */
   protected Set<BFRow> readUpBillBFRows(String targetEntityNumber, Long[] targetBillIds)
   {
      ConvertDataService reader = new ConvertDataService();
      TableDefine mainTableDefine = reader.loadTableDefine(targetEntityNumber, targetEntityNumber);
      return readUpBillBFRows(mainTableDefine.getTableId(), targetBillIds);
   }

   /**
    * Reads one level of bill-to-bill links whose target bill is in targetBillIds and whose target
    * table belongs to the given main table; null or empty input gives an empty set without
    * querying.
    */
   protected Set<BFRow> readUpBillBFRows(final Long targetMainTableId, Long[] targetBillIds)
   {
      if ((targetBillIds == null) || (targetBillIds.length == 0)) return new HashSet<>(0);

      ConvertDataService reader = new ConvertDataService();
      TableDefine mainTableDefine = reader.loadTableDefine(targetMainTableId);
      String entityNumber = mainTableDefine.getEntityNumber();
      MainEntityType mainType = loadMainType(entityNumber);
      LinkSetElement linkSet = EntityMetadataCache.getLinkSet(entityNumber);
      // An entity without link set metadata or without a tracker table name has no links to read,
      // so an empty set is returned rather than an error.
      if ((linkSet == null) || (StringUtils.isBlank(linkSet.getTrackerTable()))) return new HashSet<>(0);

      SqlBuilder sBuilder = new SqlBuilder();
      List<Object> params = new ArrayList<>();
      sBuilder.append(SELECT_SBILLID_STABLEID_TBILLID_TTABLEID);
      sBuilder.append(SQL_FROM).append(linkSet.getTrackerTable()).append(" ");
      sBuilder.append(SQL_WHERE);

      // A single id is bound as one BIGINT parameter; two or more ids become an IN
      // list. An empty array never gets here, because of the early return above.
      if (targetBillIds.length == 1) {
         sBuilder.append(WHERE_FTBILLID);
         params.add(new SqlParameter(FIELD_FTBILLID, Types.BIGINT, targetBillIds[0]));
      } else {
         sBuilder.appendIn(FIELD_FTBILLID, targetBillIds);
      }
      // Attaches the bound parameters; in the IN-list branch no SqlParameter was added, so this
      // passes an empty array.
      sBuilder.append(" ", params.toArray(new Object[params.size()]));
      ResultSetHandler<Set<BFRow>> action = new ResultSetHandler<Set<BFRow>>()
      {
         public Set<BFRow> handle(ResultSet rs) throws SQLException
         {
           Set<BFRow> rows = new HashSet<>(16);
           while (rs.next()) {
             Long sBillId = Long.valueOf(rs.getLong(1));
             Long sTableId = Long.valueOf(rs.getLong(2));
             // Each source table id is mapped to its main table id through the instance cache, so
             // repeated tables in the result cost one metadata lookup each.
             Long sMainTableId = EntryTrackReader.this.loadMainTableId(sTableId);

             Long tBillId = Long.valueOf(rs.getLong(3));
             Long tTableId = Long.valueOf(rs.getLong(4));
             Long tMainTableId = EntryTrackReader.this.loadMainTableId(tTableId);
             // The query filters only on FTBillId, so a row whose target table belongs to another
             // main table with the same bill id could appear; comparing main table ids drops such
             // rows.
             if (Long.compare(targetMainTableId.longValue(), tMainTableId.longValue()) != 0)
             {
               continue;
             }
             // Both ids use the main table id and the bill id in their table and row positions, so
             // each row describes a link between whole bills, not between entry rows.
             BFRowId sRowId = new BFRowId(sMainTableId, sBillId, sMainTableId, sBillId);
             BFRowId tRowid = new BFRowId(targetMainTableId, tBillId, targetMainTableId, tBillId);
             BFRow row = new BFRow();
             row.setSId(sRowId);
             row.setId(tRowid);

             rows.add(row);
           }

           return rows;
         } } ;
      // When ShardingHinter returns a context for these bill ids, it is set before the query and
      // closed in finally; when it returns null the same query runs without a hint.
      ShardingHintContext ctx = ShardingHinter.tryHint(mainType, targetBillIds);
      if (ctx != null) {
        try {
          ctx.set();
          return DB.query(new DBRoute(mainType.getDBRouteKey()), sBuilder, action);
        } finally { ctx.close(); }

      }

      return DB.query(new DBRoute(mainType.getDBRouteKey()), sBuilder, action);
   }

   /**
    * When onlyDirectLink is true, only the direct links are returned and no upstream walk is done.
    * The result is a list, so duplicate links across levels can appear.
    */
   protected List<BFRow> readFullUpEntryBFRows(String targetEntityNumber, Long[] targetBillIds, boolean onlyDirectLink)
   {
      // A list is used, so links met at several levels are kept each time. The upstream walk below
      // has the same shape as readFullUpBillBFRows but gathers entry-level rows.
      List<BFRow> allEntryBFRows = new ArrayList<>(targetBillIds.length);
      List<BFRow> myEntryBFRows = readUpEntryBFRows(targetEntityNumber, targetBillIds);

      allEntryBFRows.addAll(myEntryBFRows);
     if (onlyDirectLink) {
       return allEntryBFRows;
     }
      // Sources are still deduplicated by main table id and bill id, so each source bill is
      // queried at most once even though its entry links can repeat in the result.
      Map<Long, Set<Long>> allSrcBillIds = new HashMap<>(myEntryBFRows.size());
      Map<Long, Set<Long>> srcBillIds = new HashMap<>(myEntryBFRows.size());

      for (BFRow myEntryBFRow : myEntryBFRows) {
         Long sMainTableId = myEntryBFRow.getSId().getMainTableId();
         Long sBillId = myEntryBFRow.getSId().getBillId();
         if (addToMap(allSrcBillIds, sMainTableId, sBillId))
            addToMap(srcBillIds, sMainTableId, sBillId);
      }
      List<BFRow> entryBFRows = new ArrayList<>(myEntryBFRows.size());
      int count = 0;
      // walk upstream one level at a time, at most 100 levels
      while ((srcBillIds.size() > 0) && (count < 100))
      {
         count++;
         entryBFRows.clear();

         for (Map.Entry<Long, Set<Long>> entry : srcBillIds.entrySet())
         {
           Long tMainTableId = entry.getKey();
          Set<Long> tBillIds = entry.getValue();
           entryBFRows.addAll(readUpEntryBFRows(tMainTableId, tBillIds.toArray(new Long[0])));
         }

         allEntryBFRows.addAll(entryBFRows);
         srcBillIds.clear();

         for (BFRow bfRow : entryBFRows)
         {
           Long sMainTableId = bfRow.getSId().getMainTableId();
           Long sBillId = bfRow.getSId().getBillId();
           if (addToMap(allSrcBillIds, sMainTableId, sBillId))
             addToMap(srcBillIds, sMainTableId, sBillId);
         }
      }
      return allEntryBFRows;
   }

  /**
   * Same as the five-argument overload with isSearchEntry false, so header-level source links are
   * kept.
   */
  protected List<BFRow> readFullUpEntryBFRows(String targetEntityNumber, String targetEntryKey, Long[] targetBillIds, Long[] targetEntryIds)
  {
    return readFullUpEntryBFRows(targetEntityNumber, targetEntryKey, targetBillIds, targetEntryIds, false);
  }

   /**
    * Walks upstream at entry-row level: each level groups the new source row ids by their own
    * table id, so the next query targets those exact entry tables and entry ids.
    */
   protected List<BFRow> readFullUpEntryBFRows(String targetEntityNumber, String targetEntryKey, Long[] targetBillIds, Long[] targetEntryIds, boolean isSearchEntry)
   {
      List<BFRow> allEntryBFRows = new ArrayList<>(targetBillIds.length);
      List<BFRow> myEntryBFRows = readUpEntryBFRows(targetEntityNumber, targetEntryKey, targetBillIds, targetEntryIds, isSearchEntry);

      allEntryBFRows.addAll(myEntryBFRows);

      // Keyed by source table id, which for entry links is the entry table, not the main table; a
      // BFRowId is treated as seen when its table id key already holds an equal id.
      Map<Long, Set<BFRowId>> allSrcBillRowIds = new HashMap<>(myEntryBFRows.size());
      Map<Long, Set<BFRowId>> srcBillRowIds = new HashMap<>(myEntryBFRows.size());

      for (BFRow myEntryBFRow : myEntryBFRows) {
        BFRowId sRowId = myEntryBFRow.getSId();
        // The key is getTableId rather than getMainTableId, so rows from different entries of the
        // same bill are queried separately, each through its own entity key.
        Long sEntryTableId = sRowId.getTableId();
        if (addToMap(allSrcBillRowIds, sEntryTableId, sRowId))
          addToMap(srcBillRowIds, sEntryTableId, sRowId);
      }
      List<BFRow> entryBFRows = new ArrayList<>(myEntryBFRows.size());
      int count = 0;
      // walk upstream one level at a time, at most 100 levels
      while ((srcBillRowIds.size() > 0) && (count < 100))
      {
        count++;
        entryBFRows.clear();
        for (Map.Entry<Long, Set<BFRowId>> entry : srcBillRowIds.entrySet())
         {
           Long tTableId = entry.getKey();
          // Bill ids and entry ids from all row ids in one group are pooled: the query filters on
          // the pooled entry ids, while the bill ids feed only the sharding hint.
          Set<Long> tBillIds = new HashSet<>(entry.getValue().size());
          Set<Long> tEntryIds = new HashSet<>(entry.getValue().size());
          for (BFRowId bfRowId : entry.getValue()) {
            tBillIds.add(bfRowId.getBillId());
            tEntryIds.add(bfRowId.getEntryId());
          }
           // This overload resolves the table id back to an entity number and entity key before
           // querying, so each pass adds metadata lookups but no cache entry beyond
           // loadMainTableId's.
           entryBFRows.addAll(readUpEntryBFRows(tTableId, tBillIds.toArray(new Long[0]), tEntryIds.toArray(new Long[0]), isSearchEntry));
         }

        allEntryBFRows.addAll(entryBFRows);
        srcBillRowIds.clear();

        for (BFRow bfRow : entryBFRows) {
           BFRowId sRowId = bfRow.getSId();
           Long sEntryTableId = sRowId.getTableId();
          if (addToMap(allSrcBillRowIds, sEntryTableId, sRowId))
            addToMap(srcBillRowIds, sEntryTableId, sRowId);
        }
      }
      return allEntryBFRows;
   }

  protected List<BFRow> readUpEntryBFRows(String targetEntityNumber, String targetEntryKey, Long[] targetEntryIds)
  {
    return readUpEntryBFRows(targetEntityNumber, targetEntryKey, targetEntryIds, false);
  }

   /**
    * Reads one level of entry-level links whose target entry id is in targetEntryIds and whose
    * target table is the table of targetEntryKey. It runs without a sharding hint of its own, so
    * any hint must be set by the caller.
    */
   protected List<BFRow> readUpEntryBFRows(String targetEntityNumber, String targetEntryKey, Long[] targetEntryIds, boolean isSearchEntry)
   {
      // A blank entity number or null or empty entry ids give an empty list before any metadata is
      // loaded.
      if ((StringUtils.isBlank(targetEntityNumber)) || (targetEntryIds == null) || (targetEntryIds.length == 0)) return new ArrayList<>(0);

      ConvertDataService reader = new ConvertDataService();
      TableDefine mainTableDefine = reader.loadTableDefine(targetEntityNumber, targetEntityNumber);
      final Long mainTableId = mainTableDefine.getTableId();
      // A blank entry key sends the entry ids to the main-table overload, which filters on
      // FTBillId; the ids are then read as bill ids.
      if (StringUtils.isBlank(targetEntryKey)) {
         return readUpEntryBFRows(mainTableId, targetEntryIds);
      }
      MainEntityType mainType = loadMainType(targetEntityNumber);

    LinkSetElement linkSet = EntityMetadataCache.getLinkSet(targetEntityNumber);
    if ((linkSet == null) || (StringUtils.isBlank(linkSet.getTrackerTable()))) return new ArrayList<>(0);

    SqlBuilder sBuilder = new SqlBuilder();
    List<Object> params = new ArrayList<>();
    sBuilder.append(SELECT_SBILLID_STABLEID_SID_TBILLID_TTABLEID_TID);
    sBuilder.append(SQL_FROM).append(linkSet.getTrackerTable()).append(" ");
    sBuilder.append(SQL_WHERE);

    // Looked up before the handler is built because the handler compares each row's target table
    // to this table id.
    TableDefine tableDefine = reader.loadTableDefine(targetEntityNumber, targetEntryKey);
    if (targetEntryIds.length == 1) {
      sBuilder.append(WHERE_FTID);
      params.add(new SqlParameter(FIELD_FTID, Types.BIGINT, targetEntryIds[0]));
    } else {
      sBuilder.appendIn(FIELD_FTID, targetEntryIds);
    }
    sBuilder.append(" ", params.toArray(new Object[params.size()]));
    ResultSetHandler<List<BFRow>> action = new ResultSetHandler<List<BFRow>>()
    {
       public List<BFRow> handle(ResultSet rs) throws SQLException {
         List<BFRow> rows = new ArrayList<>(16);
         while (rs.next()) {
          Long sBillId = Long.valueOf(rs.getLong(1));
          Long sTableId = Long.valueOf(rs.getLong(2));
          Long sId = Long.valueOf(rs.getLong(3));
          Long sMainTableId = EntryTrackReader.this.loadMainTableId(sTableId);

          Long tBillId = Long.valueOf(rs.getLong(4));
          Long tTableId = Long.valueOf(rs.getLong(5));
          Long tId = Long.valueOf(rs.getLong(6));
           // Rows are skipped when their target table differs from the requested entry table, or,
           // with isSearchEntry set, when the source is a bill header row, that is, when the
           // source table equals its own main table.
           if (((isSearchEntry) && (Long.compare(sTableId.longValue(), sMainTableId.longValue()) == 0)) || (Long.compare(tTableId.longValue(), tableDefine.getTableId().longValue()) != 0))
            continue;
          // The source id keeps its real entry table and entry id, while the target id pairs the
          // caller's main table with the row's target entry table.
          BFRowId sRowId = new BFRowId(sMainTableId, sBillId, sTableId, sId);
          BFRowId tRowid = new BFRowId(mainTableId, tBillId, tTableId, tId);
          BFRow row = new BFRow();
          row.setSId(sRowId);
          row.setId(tRowid);

          rows.add(row);
         }

         return rows;
      } } ;
    return DB.query(new DBRoute(mainType.getDBRouteKey()), sBuilder, action);
  }

  protected List<BFRow> readUpEntryBFRows(String targetEntityNumber, String targetEntryKey, Long[] targetBillIds, Long[] targetEntryIds)
  {
    return readUpEntryBFRows(targetEntityNumber, targetEntryKey, targetBillIds, targetEntryIds, false);
  }

  /**
   * Sets a sharding hint chosen from the bill ids, then runs the entry-id query inside it. The
   * bill ids choose only the hint; the rows are selected by the entry ids alone.
   */
  protected List<BFRow> readUpEntryBFRows(String targetEntityNumber, String targetEntryKey, Long[] targetBillIds, Long[] targetEntryIds, boolean isSearchEntry) {
    MainEntityType mainType = loadMainType(targetEntityNumber);
    ShardingHintContext ctx = ShardingHinter.tryHint(mainType, targetBillIds);

    if (ctx != null) {
      try {
        ctx.set();
        // The context is closed in finally even when the query throws, so the hint does not
        // outlive this call.
        return readUpEntryBFRows(targetEntityNumber, targetEntryKey, targetEntryIds, isSearchEntry);
      } finally {
        ctx.close();
      }
    }

    return readUpEntryBFRows(targetEntityNumber, targetEntryKey, targetEntryIds, isSearchEntry);
  }

  protected List<BFRow> readUpEntryBFRows(Long targetEntryTableId, Long[] targetBillIds, Long[] targetEntryIds)
  {
    return readUpEntryBFRows(targetEntryTableId, targetBillIds, targetEntryIds, false);
  }

  /**
   * Turns an entry table id into its entity number and entity key through the table define,
   * letting the upstream walk go on from a bare table id.
   */
  protected List<BFRow> readUpEntryBFRows(Long targetEntryTableId, Long[] targetBillIds, Long[] targetEntryIds, boolean isSearchEntry) {
    ConvertDataService reader = new ConvertDataService();
    TableDefine tableDefine = reader.loadTableDefine(targetEntryTableId);
    return readUpEntryBFRows(tableDefine.getEntityNumber(), tableDefine.getEntityKey(), targetBillIds, targetEntryIds, isSearchEntry);
  }

   /**
    * Entry-level counterpart of readUpBillBFRows(String, Long[]): resolves the main table and
    * delegates to the table-id overload.
    */
   protected List<BFRow> readUpEntryBFRows(String targetEntityNumber, Long[] targetBillIds)
   {
      ConvertDataService reader = new ConvertDataService();
      TableDefine mainTableDefine = reader.loadTableDefine(targetEntityNumber, targetEntityNumber);

      Long mainTableId = mainTableDefine.getTableId();
      return readUpEntryBFRows(mainTableId, targetBillIds);
   }

   /**
    * Reads one level of entry-level links for whole target bills: the filter is on FTBillId, so
    * every linked entry row of those bills is returned with its source and target entry ids.
    */
   protected List<BFRow> readUpEntryBFRows(final Long targetMainTableId, Long[] targetBillIds)
   {
      if ((targetBillIds == null) || (targetBillIds.length == 0)) return new ArrayList<>(0);

      ConvertDataService reader = new ConvertDataService();
      TableDefine mainTableDefine = reader.loadTableDefine(targetMainTableId);
      String entityNumber = mainTableDefine.getEntityNumber();
      MainEntityType mainType = loadMainType(entityNumber);
      LinkSetElement linkSet = EntityMetadataCache.getLinkSet(entityNumber);
      if ((linkSet == null) || (StringUtils.isBlank(linkSet.getTrackerTable()))) return new ArrayList<>(0);

      SqlBuilder sBuilder = new SqlBuilder();
      List<Object> params = new ArrayList<>();
      sBuilder.append(SELECT_SBILLID_STABLEID_SID_TBILLID_TTABLEID_TID);
      sBuilder.append(SQL_FROM).append(linkSet.getTrackerTable()).append(" ");
      sBuilder.append(SQL_WHERE);

      if (targetBillIds.length == 1) {
         sBuilder.append(WHERE_FTBILLID);
         params.add(new SqlParameter(FIELD_FTBILLID, Types.BIGINT, targetBillIds[0]));
      } else {
         sBuilder.appendIn(FIELD_FTBILLID, targetBillIds);
      }
      sBuilder.append(" ", params.toArray(new Object[params.size()]));
      ResultSetHandler<List<BFRow>> action = new ResultSetHandler<List<BFRow>>()
      {
         public List<BFRow> handle(ResultSet rs) throws SQLException
         {
           List<BFRow> rows = new ArrayList<>(16);
           while (rs.next()) {
             Long sBillId = Long.valueOf(rs.getLong(1));
             Long sTableId = Long.valueOf(rs.getLong(2));
             Long sId = Long.valueOf(rs.getLong(3));
             Long sMainTableId = EntryTrackReader.this.loadMainTableId(sTableId);

             Long tBillId = Long.valueOf(rs.getLong(4));
             Long tTableId = Long.valueOf(rs.getLong(5));
             Long tId = Long.valueOf(rs.getLong(6));
             Long tMainTableId = EntryTrackReader.this.loadMainTableId(tTableId);
             // As in the bill-level reader, rows whose target table belongs to a different main
             // table are dropped, since the SQL filter is only on bill id.
             if (Long.compare(targetMainTableId.longValue(), tMainTableId.longValue()) != 0)
             {
               continue;
             }
             BFRowId sRowId = new BFRowId(sMainTableId, sBillId, sTableId, sId);
             BFRowId tRowid = new BFRowId(targetMainTableId, tBillId, tTableId, tId);
             BFRow row = new BFRow();
             row.setSId(sRowId);
             row.setId(tRowid);

             rows.add(row);
           }

           return rows;
         } } ;
      // The hint branch builds the route with DBRoute.of and the plain branch with new DBRoute,
      // both from the same route key.
      ShardingHintContext ctx = ShardingHinter.tryHint(mainType, targetBillIds);
      if (ctx != null) {
        try {
          ctx.set();
          return DB.query(DBRoute.of(mainType.getDBRouteKey()), sBuilder, action);
        } finally { ctx.close(); }

      }

      return DB.query(new DBRoute(mainType.getDBRouteKey()), sBuilder, action);
   }

   /**
    * Answers whether any tracker row targeting the given bills has a given source: with
    * isSearchEntry true, source entry table and entry id must match; otherwise source main table
    * and bill id must match. The target table of a row is not checked.
    */
   protected boolean isExistsEntryTracker(final Long srcSearchTableId, final Long srcSearchId, final boolean isSearchEntry, final Long targetMainTableId, Long[] targetBillIds)
   {
      if ((targetBillIds == null) || (targetBillIds.length == 0)) return false;

      ConvertDataService reader = new ConvertDataService();
      TableDefine targetMainTableDefine = reader.loadTableDefine(targetMainTableId);
      String targetEntityNumber = targetMainTableDefine.getEntityNumber();
      MainEntityType targetMainType = loadMainType(targetEntityNumber);
      LinkSetElement linkSet = EntityMetadataCache.getLinkSet(targetEntityNumber);
      if ((linkSet == null) || (StringUtils.isBlank(linkSet.getTrackerTable()))) { return false;
      }
      SqlBuilder sBuilder = new SqlBuilder();
      List<Object> params = new ArrayList<>();
      sBuilder.append(SELECT_SBILLID_STABLEID_SID_TBILLID_TTABLEID_TID);
      sBuilder.append(SQL_FROM).append(linkSet.getTrackerTable()).append(" ");
      sBuilder.append(SQL_WHERE);

      if (targetBillIds.length == 1) {
         sBuilder.append(WHERE_FTBILLID);
         params.add(new SqlParameter(FIELD_FTBILLID, Types.BIGINT, targetBillIds[0]));
      } else {
         sBuilder.appendIn(FIELD_FTBILLID, targetBillIds);
      }
      sBuilder.append(" ", params.toArray(new Object[params.size()]));
      ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>()
      {
         public Boolean handle(ResultSet rs) throws SQLException
         {
           while (rs.next()) {
             Long sBillId = Long.valueOf(rs.getLong(1));
             Long sTableId = Long.valueOf(rs.getLong(2));
             Long sId = Long.valueOf(rs.getLong(3));
             Long sMainTableId = EntryTrackReader.this.loadMainTableId(sTableId);
             // The handler returns on the first matching row, so later rows are not mapped and
             // their main table ids are not cached.
             if (isSearchEntry) {
               if ((Long.compare(srcSearchTableId.longValue(), sTableId.longValue()) == 0) && (Long.compare(srcSearchId.longValue(), sId.longValue()) == 0)) {
                 return true;
               }
             }
             else if ((Long.compare(srcSearchTableId.longValue(), sMainTableId.longValue()) == 0) && (Long.compare(srcSearchId.longValue(), sBillId.longValue()) == 0)) {
               return true;
             }
           }

           return false;
         } } ;
      ShardingHintContext ctx = ShardingHinter.tryHint(targetMainType, targetBillIds);
      if (ctx != null) {
        try {
          ctx.set();
          return DB.query(new DBRoute(targetMainType.getDBRouteKey()), sBuilder, action);
        } finally { ctx.close(); }

      }

      return DB.query(new DBRoute(targetMainType.getDBRouteKey()), sBuilder, action);
   }

   /**
    * Returns the subset of billIds that still exist as bills of the entity; blank entity numbers
    * and null or empty arrays give an empty set without a query.
    */
   protected HashSet<Long> readExistsBillIds(String entityNumber, Long[] billIds)
   {
      if (StringUtils.isBlank(entityNumber)) return new HashSet<>(0);
      if ((billIds == null) || (billIds.length == 0)) return new HashSet<>(0);

      HashSet<Long> existBillIds = new HashSet<>(billIds.length);
      // Filters on the entity's id field; ids not found are simply absent from the result, and the
      // DataSet is closed by try-with-resources.
      QFilter idfilter = new QFilter("id", "in", billIds);
      try (DataSet dataSet = ORM.create().queryDataSet("EntryTrackReader.readExistsBillIds", entityNumber, "id", new QFilter[] { idfilter })) {
        while (dataSet.hasNext()) {
          Row row = dataSet.next();
          Long billId = row.getLong("id");
          existBillIds.add(billId);
        }
      }

      return existBillIds;
   }

   /**
    * Maps entry ids to the ids of the bills that own them.
    */
   @Deprecated
   protected HashSet<Long> readBillIds(String entityNumber, String entryKey, Long[] entryIds)
   {
      if ((StringUtils.isBlank(entityNumber)) || (entryIds == null) || (entryIds.length == 0)) return new HashSet<>(0);

      HashSet<Long> billIds = new HashSet<>();
      // A blank entry key or one equal to the entity number means the ids already are bill ids, so
      // they are copied into the result without a query.
      if ((StringUtils.isBlank(entryKey)) || (entityNumber.equals(entryKey))) {
        for (Long billId : entryIds) {
          billIds.add(billId);
        }
        return billIds;
      }
      MainEntityType mainType = loadMainType(entityNumber);
      // An entry key not found in the entity's entities gives an empty set, not an error.
      EntityType entity = mainType.getAllEntities().get(entryKey);
      if (entity == null) return billIds;

      List<String> selectFields = new ArrayList<>();
      selectFields.add(String.format("%s f0", mainType.getPrimaryKey().getName()));

      String entryPKFieldName = "";
      // For a sub-entry the path runs through its parent entry, for example parent.subentry.id,
      // and the parent's primary key is selected as f1; for a direct entry the path is entry.id.
      if ((entity instanceof SubEntryType)) {
        EntityType parent = entity.getParent();
        selectFields.add(String.format("%s.%s f1", parent.getName(), parent.getPrimaryKey().getName()));
        entryPKFieldName = String.format("%s.%s.%s", parent.getName(), entity.getName(), entity.getPrimaryKey().getName());
        selectFields.add(entryPKFieldName + " f2");
      } else {
        entryPKFieldName = String.format("%s.%s", entity.getName(), entity.getPrimaryKey().getName());
        selectFields.add(entryPKFieldName + " f1");
      }

      QFilter qFilter = new QFilter(entryPKFieldName, "in", entryIds);
      String select = StringUtils.join(selectFields.toArray(), ",");

      ORM orm = ORM.create();
      DataSet ds = null;
      try {
        ds = orm.queryDataSet(getClass().getName(), entityNumber, select, new QFilter[] { qFilter });
        DynamicObjectCollection rows = orm.toPlainDynamicObjectCollection(ds);
        DynamicObjectType dType = rows.getDynamicObjectType();
        // Only alias f0, the bill primary key, is read back; the f1 and f2 columns are selected
        // but not used when building the result.
        DynamicProperty property = dType.getProperty("f0");
        for (DynamicObject row : rows) {
          Long billId = (Long)property.getValueFast(row);
          billIds.add(billId);
        }
      } finally {
        if (ds != null) ds.close();
      }

      return billIds;
   }

   /**
    * Loads the table define for an entity number and key pair through a new ConvertDataService;
    * nothing is cached here.
    */
   protected TableDefine loadTableDefine(String entityNumber, String entityKey) {
      ConvertDataService reader = new ConvertDataService();
      return reader.loadTableDefine(entityNumber, entityKey);
   }

   /**
    * Returns the main table id for any table id, caching each answer in mainTableIds so later
    * calls for the same table skip both metadata loads.
    */
   protected Long loadMainTableId(Long entityTableId) {
      Long mainTableId = this.mainTableIds.get(entityTableId);
      if (mainTableId == null) {
         ConvertDataService reader = new ConvertDataService();
         TableDefine entityTableDefine = reader.loadTableDefine(entityTableId);
         // The main table is found by loading the define whose entity key equals the entity
         // number, the same convention used wherever this class needs a main table.
         TableDefine mainTableDefine = reader.loadTableDefine(entityTableDefine.getEntityNumber(), entityTableDefine.getEntityNumber());
         mainTableId = mainTableDefine.getTableId();
         this.mainTableIds.put(entityTableId, mainTableId);
      }
      return mainTableId;
   }

   /**
    * Returns the main entity type for an entity number, loading it once from EntityMetadataCache
    * and then serving it from mainTypes.
    */
   protected MainEntityType loadMainType(String entityNumber) {
      MainEntityType mainType = this.mainTypes.get(entityNumber);
      if (mainType == null) {
        try {
          mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (KDException e) {
          // Missing metadata goes to PushAndDrawUtil.nonMetaNotFound first; a business exception
          // with a localized message naming the entity number is then thrown, so callers never
          // receive null.
          PushAndDrawUtil.nonMetaNotFound(e);
          throw new KDBizException(
            String.format(
            ResManager.loadKDString("number为%s（单据标识）的元数据不存在。", "EntryTrackReader_0", "bos-botp-dao"), entityNumber));
        }
        this.mainTypes.put(entityNumber, mainType);
      }
      return mainType;
   }

   /**
    * Adds detail to the set under groupId, creating the set on first use, and reports whether the
    * detail was new; the walks use this return value to queue only newly met sources.
    */
   protected <T1, T2> boolean addToMap(Map<T1, Set<T2>> map, T1 groupId, T2 detail)
   {
      Set<T2> set = map.get(groupId);
      if (set == null) {
        set = new HashSet<>();
        map.put(groupId, set);
      }

      // Set.add returns false for a duplicate, for example a second (7, 5) after (7, 5), which
      // keeps the caller from adding it to the pending map.
      return set.add(detail);
   }
}
