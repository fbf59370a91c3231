package com.calvotor.cinnamon.meta

import java.util.Objects

/**
 * An entity that metrics and events are reported for, placed under its parent. Identities are
 * equal by value (category, key, name, class and parent), except a unique one, which equals only
 * itself.
 */
class Identity(
  val getCategory:   String,
  val getKey:        String,
  entityName:        String,
  val getEntityClass: Class[_],
  val getParent:     Identity,
  val isVisible:     Boolean,
  val isUnique:      Boolean,
  val isDestroyable: Boolean) {

  def getEntityName: String = entityName
  def hasEntityName: Boolean = getEntityName != null
  def hasEntityClass: Boolean = getEntityClass != null

  override def equals(other: Any): Boolean = other match {
    case that: Identity =>
      (this eq that) || (!isUnique && !that.isUnique &&
        getCategory == that.getCategory && getKey == that.getKey && getEntityName == that.getEntityName &&
        getEntityClass == that.getEntityClass && getParent == that.getParent)
    case _ => false
  }

  override def hashCode: Int =
    if (isUnique) System.identityHashCode(this)
    else Objects.hash(getCategory, getKey, getEntityName, getEntityClass, getParent)

  override def toString: String = s"Identity($getCategory, $getKey, $getEntityName)"
}

object Identity {
  def createFor(category: String, key: String): Builder = new Builder(category, key)

  /**
   * Per instance, so destroyable: its instruments go when the actor stops.
   */
  def ofInstance(category: String, key: String, clazz: Class[_], name: String, parent: Identity): Identity =
    createFor(category, key).withClass(clazz).withName(name).withParent(parent).setDestroyable(true).build()

  /**
   * Shared by every actor of the class, so not destroyable; the same holds for groups and tags.
   */
  def ofClass(category: String, key: String, clazz: Class[_], parent: Identity): Identity =
    createFor(category, key).withClass(clazz).withName(clazz.getName).withParent(parent).setDestroyable(false).build()

  def ofGroup(category: String, key: String, group: String, parent: Identity): Identity =
    createFor(category, key).withName(group).withParent(parent).setDestroyable(false).build()

  def ofTag(category: String, key: String, tag: String, parent: Identity): Identity =
    createFor(category, key).withName(tag).withParent(parent).setDestroyable(false).build()

  /**
   * Visible unless set otherwise. Destroyable as its parent is, unless set.
   */
  class Builder(protected val category: String, protected val key: String) {
    def this() = this(null, null)

    protected var name: String = _
    protected var clazz: Class[_] = _
    protected var parent: Identity = _
    protected var visible = true
    protected var unique = false
    protected var destroyable: Option[Boolean] = None

    def withName(name: String): this.type = { this.name = name; this }
    def withClass(clazz: Class[_]): this.type = { this.clazz = clazz; this }
    def withParent(parent: Identity): this.type = { this.parent = parent; this }
    def setVisible(visible: Boolean): this.type = { this.visible = visible; this }
    def setUnique(): this.type = { unique = true; this }
    def setDestroyable(): this.type = setDestroyable(true)
    def setDestroyable(destroyable: Boolean): this.type = { this.destroyable = Some(destroyable); this }

    protected def isDestroyable: Boolean = destroyable.getOrElse(parent != null && parent.isDestroyable)

    def build(): Identity = new Identity(category, key, name, clazz, parent, visible, unique, isDestroyable)
  }
}
