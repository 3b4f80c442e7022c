/*
 * Answers link queries of four kinds (tc, lk, tracker and write-back snapshot) by creating the
 * matching data query service on each call and returning its result. The class holds no state, so
 * its methods can be called in any order. The lk queries first look up the target's entity
 * metadata and link set, then pass the item for the target entity to the lk service. Write-back
 * snapshot rows are enriched in two passes: collect their rule-version ids, load those versions in
 * one batch, then copy the rule fields onto each matching row.
 */
package kd.bos.botp.linkquery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.botp.WbRuleverDataService;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.WriteBackRuleVer;
import kd.bos.entity.botp.linkquery.LinkLkPo;
import kd.bos.entity.botp.linkquery.LinkTrackerPo;
import kd.bos.entity.botp.linkquery.QueryLkLinkArgs;
import kd.bos.entity.botp.linkquery.QueryTcLinkArgs;
import kd.bos.entity.botp.linkquery.QueryTcLinkPo;
import kd.bos.entity.botp.linkquery.QueryTrackerLinkArgs;
import kd.bos.entity.botp.linkquery.QueryWbSnapArgs;
import kd.bos.entity.botp.linkquery.QueryWriteBackSnapPo;

public class QueryLinkService {

	public List<QueryTcLinkPo> queryTcLink(QueryTcLinkArgs args) {
		LinkTcDataQueryService linkTcDataQueryService = new LinkTcDataQueryService();
		return linkTcDataQueryService.loadLinkTc(args);
	}

	public Integer queryTcLinkCount(QueryTcLinkArgs args) {
		LinkTcDataQueryService linkTcDataQueryService = new LinkTcDataQueryService();
		return linkTcDataQueryService.loadLinkCount(args);
	}

	/**
	 * Only the first link-set item whose parent entity key equals the target entity is used, and
	 * any later matches are ignored.
	 */
	public List<LinkLkPo> queryLkLink(QueryLkLinkArgs args) {
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(args.getTargetNumber());
		// Returned unchanged, so empty, when no link-set item matches the target entity.
		List<LinkLkPo> result = new ArrayList<>(16);
		LinkSetElement linkSet = EntityMetadataCache.getLinkSet(args.getTargetNumber());
		for (LinkSetItemElement itemElement : linkSet.getItems()) {
			if (itemElement.getParentEntityKey().equals(args.getTargetEntity())) {
				LinkLkDataQueryService linkLkDataQueryService = new LinkLkDataQueryService();
				result = linkLkDataQueryService.loadLinkLkData(targetMainType, itemElement, args.getSbillIds(),
						args.getsIds(), args.gettIds(), new ArrayList<>(16));
				break;
			}
		}
		return result;
	}

	public Map<String, String> queryLkLinkMap(QueryLkLinkArgs args) {
		Map<String, String> map = new HashMap<>(16);
		// Unlike queryLkLink, a blank target entity or three empty id lists return an empty map
		// before any metadata is loaded.
		if (StringUtils.isBlank(args.getTargetEntity()) || (args.getSbillIds().size() == 0 && args.getsIds().size() == 0
				&& args.gettIds().size() == 0)) {
			return map;
		}
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(args.getTargetNumber());
		LinkSetElement linkSet = EntityMetadataCache.getLinkSet(args.getTargetNumber());
		// Matches the link-set item the same way as queryLkLink; with no match the empty map from
		// above is returned.
		for (LinkSetItemElement itemElement : linkSet.getItems()) {
			if (itemElement.getParentEntityKey().equals(args.getTargetEntity())) {
				LinkLkDataQueryService linkLkDataQueryService = new LinkLkDataQueryService();
				map = linkLkDataQueryService.loadLinkLkMap(args, itemElement, targetMainType);
				break;
			}
		}
		return map;
	}

	public List<LinkTrackerPo> queryTrackerLink(QueryTrackerLinkArgs args) {
		LinkTrackerDataQueryService linkTrackerDataQueryService = new LinkTrackerDataQueryService();
		return linkTrackerDataQueryService.loadLinkTracker(args);
	}

	public Map<String, String> queryTrackerLinkMap(QueryTrackerLinkArgs args) {
		LinkTrackerDataQueryService linkTrackerDataQueryService = new LinkTrackerDataQueryService();
		return linkTrackerDataQueryService.loadLinkTrackerMap(args);
	}

	public List<QueryWriteBackSnapPo> queryWbSnap(QueryWbSnapArgs args) {
		LinkWbDataQueryService linkWbDataQueryService = new LinkWbDataQueryService();
		List<QueryWriteBackSnapPo> result = linkWbDataQueryService.loadWbSnap(args);
		// Ids are added in row order and duplicates are kept, so three rows sharing one version
		// add its id three times.
		List<String> verIds = new ArrayList<String>(16);
		for (QueryWriteBackSnapPo writeBackSnapPo : result) {
			verIds.add(writeBackSnapPo.getFruleverid());
		}
		WbRuleverDataService wbRuleverDataService = new WbRuleverDataService();
		// One batch load keyed by version id replaces a lookup for each row.
		Map<String, WriteBackRuleVer> writeBackRuleVerMap = wbRuleverDataService.loadWriteBackRuleVer(verIds);
		for (QueryWriteBackSnapPo queryWriteBackSnapPo : result) {
			WriteBackRuleVer writeBackRuleVer = writeBackRuleVerMap.get(queryWriteBackSnapPo.getFruleverid());
			// A row whose version id was not loaded keeps its rule fields as the snapshot query
			// set them and is still returned.
			if (writeBackRuleVer != null) {
				queryWriteBackSnapPo.setFruleid(writeBackRuleVer.getFruleid());
				queryWriteBackSnapPo.setForiversion(writeBackRuleVer.getForiversion());
				queryWriteBackSnapPo.setFextversion(writeBackRuleVer.getFextversion());
				queryWriteBackSnapPo.setFdata(writeBackRuleVer.getFdata());
			}

		}
		return result;
	}

	/**
	 * Unlike queryWbSnap, this returns the service's map as is, without rule-version enrichment.
	 */
	public Map<String, String> queryWbSnapMap(QueryWbSnapArgs args) {
		LinkWbDataQueryService linkWbDataQueryService = new LinkWbDataQueryService();
		return linkWbDataQueryService.loadWbSnapMap(args);
	}

}
