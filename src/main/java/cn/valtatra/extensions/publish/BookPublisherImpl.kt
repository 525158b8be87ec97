package cn.valtatra.extensions.publish

/**
 * 书籍发布软件包接口
 */
interface BookPublisherImpl {

  /**
   * 信息型规则
   */
  fun fetchMetadataRule(): MetadataRule

  /**
   * 目录型规则
   */
  fun fetchCatalogRule(): CatalogRule

  /**
   * 内容型规则
   */
  fun fetchContentRule(): ContentRule
}
