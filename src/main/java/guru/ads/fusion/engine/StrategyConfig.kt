package guru.ads.fusion.engine

/**
 * The config of one engine strategy, read from AdEngineConfig.config.
 */
interface StrategyConfig
