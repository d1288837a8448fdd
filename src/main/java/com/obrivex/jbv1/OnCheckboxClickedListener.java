package com.obrivex.jbv1;

/** Interface to notify that an item has been clicked. */
public interface OnCheckboxClickedListener {
  /**
   * Takes no arguments, so neither the clicked item nor its state is passed.
   */
  void onClick();
}
