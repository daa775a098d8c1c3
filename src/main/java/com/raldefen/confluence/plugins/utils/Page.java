/*
 * Zero-based page position plus page size. The offset is pageNumber times pageSize, so page 2 of
 * size 10 starts at index 20.
 */
package com.raldefen.confluence.plugins.utils;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class Page  {
  protected int pageNumber;
  protected int pageSize;

  public int getOffset() {
    return pageNumber * pageSize;
  }

  public int getOneBasedPageNumber() { return pageNumber + 1;}
}
