package com.renlelia.qixin.search;

import java.util.List;

/**
 * One kind of search run by UniversalSearcher. find runs on the searcher's worker thread; it may
 * return null when it cannot search.
 */
public interface ISearchStrategy {
    List<SearchUpshot> find(String keywords);
}
