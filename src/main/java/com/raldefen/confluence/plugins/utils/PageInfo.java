/*
 * Jackson-serialisable paging metadata, built from a Page and the total match count, with the
 * current page reported one-based.
 */
package com.raldefen.confluence.plugins.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@JsonAutoDetect
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Data
@Builder
public class PageInfo {
    int current;
    int pageSize;
    int totalPages;
    int totalElements;
    String paginatorName;

    public static PageInfo from(Page page, int allOptionsFound, String paginatorName) {
        return PageInfo.builder()
                .current(page.getOneBasedPageNumber())
                .pageSize(page.getPageSize())
                .totalPages(getTotalPages(page, allOptionsFound))
                .totalElements(allOptionsFound)
                .paginatorName(paginatorName)
                .build();
    }

    private static int getTotalPages(Page page, int allOptionsFound) {
        // Rounds up so a partial last page counts: 25 items at size 10 give 3 pages, and 0 items
        // give 0.
        return (int) Math.ceil((double) allOptionsFound / page.getPageSize());
    }
}
