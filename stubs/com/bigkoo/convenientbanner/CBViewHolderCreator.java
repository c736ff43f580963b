// Stand-in for ConvenientBanner's CBViewHolderCreator (com.bigkoo.convenientbanner): makes the holder of a page;
// the holder is a PageHolder.
package com.bigkoo.convenientbanner;

public interface CBViewHolderCreator {
    Object createHolder();
}
