package io.aether.utils.streams;

/**
 * A node with an up gate (NodeDown) and a down gate (NodeUp).
 */
public interface Node<UpIn, UpOut, DownIn, DownOut> extends NodeDown<UpIn, UpOut>, NodeUp<DownIn, DownOut> {
}
