/*
 * Pairs a Direction with an integer count, both set by the package-private constructor.
 */
package com.obrivex.jbv1;

import com.esplibrary.data.Direction;

public class DirectionCount {
   DirectionCount(Direction direction, int count) {
      this.direction = direction;
      this.count = count;
   }
   
   Direction direction;
   int count;
}
