// Stand-in name for jsoup's Elements.
package select

typealias NodeList = org.jsoup.select.Elements
