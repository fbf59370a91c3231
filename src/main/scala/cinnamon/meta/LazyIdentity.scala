package cinnamon.meta

import com.calvotor.cinnamon.meta.Identity

/**
 * An identity whose name is asked of a supplier each time it is read, for names known only later
 * (the address is set in systemStarted). The static name serves while there is no supplier.
 */
final class LazyIdentity(category: String, key: String, name: String, nameSupplier: () => String, clazz: Class[_],
                         parent: Identity, visible: Boolean, unique: Boolean, destroyable: Boolean)
  extends Identity(category, key, name, clazz, parent, visible, unique, destroyable) {

  override def getEntityName: String = if (nameSupplier != null) nameSupplier() else name
}

object LazyIdentity {
  def createFor(category: String, key: String): Builder = new Builder(category, key)

  final class Builder(category: String, key: String) extends Identity.Builder(category, key) {
    private var nameSupplier: () => String = _

    def withEntityNameSupplier(supplier: () => String): this.type = { nameSupplier = supplier; this }

    override def build(): Identity =
      new LazyIdentity(category, key, name, nameSupplier, clazz, parent, visible, unique, isDestroyable)
  }
}
