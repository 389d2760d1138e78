/*
 * Marks a node type with no members beyond those Node declares.
 */
package com.espressif.rainmaker.lib.model.node

interface RainmakerNode : Node
