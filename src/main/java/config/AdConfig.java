package config;

/**
 * The ad configuration that an AdServiceHolder carries.
 */
public class AdConfig {
}
