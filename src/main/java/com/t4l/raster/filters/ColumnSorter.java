package com.t4l.raster.filters;

import java.util.Comparator;

/**
 * Orders double[] rows ascending by the value at the chosen column index; the column can be
 * changed between sorts.
 */
class ColumnSorter implements Comparator {
  int column;

  public ColumnSorter(int columnToSortBy) {
    column = columnToSortBy;
  }

  public void setColumnToSortBy(int columnToSortBy)
  {
    column = columnToSortBy;
  }


  public int compare(Object o1, Object o2)
  {
    double[] i = (double[]) o1;
    double[] j = (double[]) o2;
    if (i[column] == j[column]) { return 0; }
    return ((i[column] < j[column])? -1: 1);
  }
}
