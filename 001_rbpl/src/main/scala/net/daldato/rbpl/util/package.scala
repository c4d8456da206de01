package net.daldato.rbpl

package object util {

  trait LocationAwareness {
    val defaultDomainName: String = "dummy.test"
    def actualDomainName: String
    def replacePlaceHolder(s: String): String = s.replace(defaultDomainName, actualDomainName)
  }

  /**
   * close runs even when f throws; a failing close replaces f's exception.
   */
  def using[A <: AutoCloseable, B](param: A)(f: A => B): B =
    try {
      f(param)
    } finally {
      param.close()
    }
}
