/*
 * Node whose up gate takes and gives Up values and whose down gate takes and gives Down values.
 */
package io.aether.utils.streams;

public interface Node2<Up, Down> extends Node<Up, Up, Down, Down> {

}
