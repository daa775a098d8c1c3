/*
 * Holder, with final fields and Lombok getters, of one page of elements and its PageInfo.
 */
package com.raldefen.confluence.plugins.utils;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PageResponse<T> {
    private final List<T> elements;
    private final PageInfo page;
}
