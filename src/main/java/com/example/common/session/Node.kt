package com.example.common.session

/**
 * 菜单节点
 */
class Node
