/*
 * Stand-in for futuremind's recyclerview fast scroll (not served by any registry): the adapter
 * names the section of each position for the scroller's bubble.
 */
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {
    String getSectionTitle(int position);
}
