/*
 * Supplies fixed JSON bid-request bodies chosen by ad format, so a caller gets a complete request
 * without building one from live app or device state. getHardcodedBidRequest maps each
 * AdFormatType to one of three private raw-string samples, and MREC shares the banner sample. The
 * samples are never parsed or changed here, so callers receive the text exactly as written. All
 * three use OpenRTB bid-request field names and the same layout: app, auction type, blocked
 * categories and advertisers, device, one impression, regulation flags, supply chain, timeout and
 * user. The object holds only immutable values, so calls need no set order, and the same format
 * always yields the same string.
 */
package com.moloco.sdk.adapter.bid

import com.moloco.sdk.publisher.AdFormatType

/**
 * A Kotlin object is created once, on first access. Its private vals are set during that creation,
 * in declaration order. A call to getHardcodedBidRequest can only run once creation is done, so
 * the function may read vals that are declared below it. Calling it from inside the object's own
 * initialization would not have that guarantee.
 */
internal object BidRequestSamples {
    /**
     * The when is used as an expression and has no else branch, so it must cover every
     * AdFormatType value. Adding a format value elsewhere makes this line stop compiling until a
     * branch is added here. The inferred return type is String, the type of every sample.
     */
    fun getHardcodedBidRequest(adFormat: AdFormatType) = when (adFormat) {
        // The banner body has one 320 by 50 impression with instl 0, rwdd 0 and a bid floor of
        // 0.0001 USD, and it has no video object.
        AdFormatType.BANNER -> bannerBidRequest
        // The interstitial body is the only sample whose regs set ccpa to 1, and its us_privacy
        // string also differs from the other two.
        AdFormatType.INTERSTITIAL -> interstitialBidRequest
        // MREC has no sample of its own and reuses the banner body, whose only format is 320 by
        // 50. A request for this format therefore gives banner dimensions, not a medium-rectangle
        // size, and its metrics still report session_depth_medium_rectangle as 0.
        AdFormatType.MREC -> bannerBidRequest
        // Only the rewarded body sets rwdd to 1, and only it tags its banner and video with
        // rewarded type extensions.
        AdFormatType.REWARDED -> rewardedBidRequest
    }

    /**
     * The raw string has no trimIndent, so its leading indentation stays in the text; JSON ignores
     * whitespace between tokens, so the parsed value is the same. Inside triple quotes, a dollar
     * sign followed by a name or brace becomes a string template, so an edit that adds one must
     * write it as ${'$'}. Each sample keeps several values in step. The top-level id is repeated
     * as the schain rid, and the publisher id as the schain sid. The displaymanagerver matches
     * installed_sdk, here 11.4.4. session_depth is the sum of the five per-format depths: 12 + 97
     * + 4308 + 0 + 0 = 4417.
     */
    private val bannerBidRequest = """{
    "app": {
      "bundle": "com.example.colordemo",
      "cat": [
        "IAB9-30"
      ],
      "content": {},
      "ext": {
        "orientation_lock": "portrait"
      },
      "id": "APP_ID_PLACEHOLDER_1",
      "name": "Color Demo",
      "publisher": {
        "ext": {
          "installed_sdk": {
            "id": "APPLOVIN_EXCHANGE",
            "sdk_version": {
              "major": 11,
              "micro": 4,
              "minor": 4
            }
          }
        },
        "id": "PUBLISHER_ID_PLACEHOLDER_1",
        "name": "Example Publisher One"
      },
      "storeurl": "https://play.google.com/store/apps/details?id=com.example.colordemo",
      "ver": "2.1.6"
    },
    "at": 1,
    "badv": [
      "kreditquantum.com"
    ],
    "bcat": [
      "IAB26-4",
      "IAB26-2",
      "IAB25-6",
      "IAB25-5",
      "IAB25-4",
      "IAB25-3",
      "IAB25-1",
      "IAB25-7",
      "IAB8-18",
      "IAB26-3",
      "IAB26-1",
      "IAB8-5",
      "IAB25-2",
      "IAB11-4"
    ],
    "device": {
      "carrier": "att",
      "connectiontype": 6,
      "devicetype": 4,
      "dnt": 0,
      "ext": {},
      "geo": {
        "country": "USA",
        "ext": {
          "isp": "AT&T Wireless",
          "org": "AT&T Wireless"
        },
        "ipservice": 3,
        "lat": 0.0,
        "lon": 0.0,
        "long": 0.0,
        "region": "mo",
        "type": 2
      },
      "h": 2400,
      "hwv": "t2q",
      "ifa": "00000000-0000-0000-0000-000000000001",
      "ip": "203.0.113.1",
      "js": 1,
      "language": "en",
      "lmt": 0,
      "make": "samsung",
      "model": "SM-G996U",
      "os": "Android",
      "osv": "12.0.0",
      "ppi": 420,
      "pxratio": 2.625,
      "ua": "Mozilla/5.0 (Linux; Android 12; SM-G996U Build/SP1A.210812.016; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/107.0.5304.105 Mobile Safari/537.36",
      "w": 1080
    },
    "id": "40a072be40167e9d881c6745e7b712920987a5b8",
    "imp": [
      {
        "banner": {
          "api": [
            3,
            5,
            6,
            7
          ],
          "battr": [
            1,
            2,
            5,
            8,
            9,
            14,
            17
          ],
          "btype": [
            1,
            4
          ],
          "format": [
            {
              "h": 50,
              "w": 320
            }
          ],
          "h": 50,
          "id": "1",
          "pos": 1,
          "w": 320
        },
        "bidfloor": 0.0001,
        "bidfloorcur": "USD",
        "displaymanager": "applovin",
        "displaymanagerver": "11.4.4",
        "exp": 14400,
        "ext": {},
        "id": "1",
        "instl": 0,
        "metric": [
          {
            "type": "session_depth_rewarded",
            "value": 12,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_full",
            "value": 97,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_banner",
            "value": 4308,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_medium_rectangle",
            "value": 0,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_native",
            "value": 0,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth",
            "value": 4417,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_duration",
            "value": 1205,
            "vendor": "EXCHANGE"
          }
        ],
        "rwdd": 0,
        "secure": 1,
        "tagid": "AD_UNIT_ID_PLACEHOLDER_1:"
      }
    ],
    "regs": {
      "ext": {
        "ccpa": 0,
        "gdpr": 0,
        "us_privacy": "1---"
      }
    },
    "source": {
      "ext": {
        "omidpn": "applovin",
        "omidpv": "1.3.30-Applovin",
        "schain": {
          "complete": 1,
          "nodes": [
            {
              "asi": "applovin.com",
              "hp": 1,
              "rid": "40a072be40167e9d881c6745e7b712920987a5b8",
              "sid": "PUBLISHER_ID_PLACEHOLDER_1"
            }
          ],
          "ver": "1.0"
        }
      }
    },
    "tmax": 1000,
    "user": {
      "ext": {
        "gdpr": 0
      },
      "id": "00000000-0000-0000-0000-000000000002"
    }
  }"""

    /**
     * The single impression offers both a 640 by 960 banner slot and a 320 by 480 video object,
     * with instl 1, rwdd 0 and a bid floor of 0.01 USD. The video accepts lengths from 5 to 60
     * seconds, with skipafter 5, and lists protocols 2 through 7. The same cross-checks as in the
     * banner body apply: the top-level id equals the schain rid, and displaymanagerver equals the
     * installed_sdk version 11.4.4. session_depth is 4 + 18 + 126 + 0 + 0 = 148. Geo here adds
     * city, dma, metro and zip, which the banner body lacks.
     */
    private val interstitialBidRequest = """{
    "app": {
      "bundle": "com.example.bouncedemo",
      "cat": [
        "IAB9-30"
      ],
      "content": {},
      "ext": {
        "orientation_lock": "portrait"
      },
      "id": "APP_ID_PLACEHOLDER_2",
      "name": "Bounce Demo",
      "publisher": {
        "ext": {
          "installed_sdk": {
            "id": "APPLOVIN_EXCHANGE",
            "sdk_version": {
              "major": 11,
              "micro": 4,
              "minor": 4
            }
          }
        },
        "id": "PUBLISHER_ID_PLACEHOLDER_2",
        "name": "Example Publisher Two"
      },
      "storeurl": "https://play.google.com/store/apps/details?id=com.example.bouncedemo",
      "ver": "1.8.1"
    },
    "at": 1,
    "badv": [
      "facebook.com",
      "lionstudios.cc",
      "peoplefun.com",
      "appquantum.com",
      "badoo.com",
      "bumble.com",
      "amanotes.com",
      "bigfishgames.com",
      "bigo.tv",
      "datinggrp.com",
      "applvn.com",
      "zexy-koimusubi.net",
      "zexy-enmusubi.net",
      "yyc.co.jp",
      "www.zoosk.com",
      "www.zodiacpsychics.com",
      "yyc.com",
      "scout.com",
      "www.richmendatingsitesapp.com",
      "www.perdate.com",
      "nowdating.io",
      "neotechland.com",
      "www.neotechland.com",
      "www.mobisummer.com",
      "www.maetimes.jp",
      "lumenapp.com",
      "www.lumenapp.com",
      "www.letstwinkle.com",
      "khedoo.com",
      "inviteandmeet.com"
    ],
    "bcat": [
      "IAB26-4",
      "IAB26-2",
      "IAB25-6",
      "IAB25-5",
      "IAB25-4",
      "IAB25-3",
      "IAB25-1",
      "IAB25-7",
      "IAB8-18",
      "IAB26-3",
      "IAB26-1",
      "IAB8-5",
      "IAB25-2",
      "IAB11-4"
    ],
    "device": {
      "carrier": "home",
      "connectiontype": 2,
      "devicetype": 4,
      "dnt": 0,
      "ext": {},
      "geo": {
        "city": "Ridgecrest",
        "country": "USA",
        "dma": "803",
        "ext": {
          "isp": "Indian-wells",
          "org": "Indian-wells"
        },
        "ipservice": 3,
        "lat": 0.0,
        "lon": 0.0,
        "long": 0.0,
        "metro": "803",
        "region": "ca",
        "type": 2,
        "zip": "00000"
      },
      "h": 1520,
      "hwv": "ocean",
      "ifa": "00000000-0000-0000-0000-000000000003",
      "ip": "203.0.113.2",
      "js": 1,
      "language": "en",
      "lmt": 0,
      "make": "motorola",
      "model": "moto g(7) power",
      "os": "Android",
      "osv": "10.0.0",
      "ppi": 320,
      "pxratio": 2,
      "ua": "Mozilla/5.0 (Linux; Android 10; moto g(7) power Build/QPOS30.52-29-12; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/107.0.5304.105 Mobile Safari/537.36",
      "w": 720
    },
    "id": "9c1c929c2dd7c09455cdab98072eef78f12f4fcf",
    "imp": [
      {
        "banner": {
          "api": [
            3,
            5,
            6,
            7
          ],
          "battr": [
            1,
            2,
            5,
            8,
            9,
            14,
            17
          ],
          "btype": [
            1,
            4
          ],
          "format": [
            {
              "h": 960,
              "w": 640
            }
          ],
          "h": 960,
          "id": "1",
          "pos": 7,
          "w": 640
        },
        "bidfloor": 0.01,
        "bidfloorcur": "USD",
        "displaymanager": "applovin",
        "displaymanagerver": "11.4.4",
        "exp": 14400,
        "ext": {},
        "id": "1",
        "instl": 1,
        "metric": [
          {
            "type": "session_depth_rewarded",
            "value": 4,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_full",
            "value": 18,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_banner",
            "value": 126,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_medium_rectangle",
            "value": 0,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_native",
            "value": 0,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth",
            "value": 148,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_duration",
            "value": 133,
            "vendor": "EXCHANGE"
          }
        ],
        "rwdd": 0,
        "secure": 1,
        "tagid": "AD_UNIT_ID_PLACEHOLDER_2:",
        "video": {
          "api": [
            3,
            5,
            6,
            7
          ],
          "battr": [
            1,
            2,
            5,
            8,
            9,
            14,
            17
          ],
          "companiontype": [
            1,
            2,
            3
          ],
          "h": 480,
          "linearity": 1,
          "maxduration": 60,
          "mimes": [
            "video/mp4",
            "video/3gpp",
            "video/3gpp2",
            "video/x-m4v"
          ],
          "minduration": 5,
          "placement": 5,
          "playbackmethod": [
            1
          ],
          "pos": 7,
          "protocols": [
            2,
            3,
            4,
            5,
            6,
            7
          ],
          "skipafter": 5,
          "skipmin": 0,
          "startdelay": 0,
          "w": 320
        }
      }
    ],
    "regs": {
      "ext": {
        "ccpa": 1,
        "gdpr": 0,
        "us_privacy": "1YN-"
      }
    },
    "source": {
      "ext": {
        "omidpn": "applovin",
        "omidpv": "1.3.30-Applovin",
        "schain": {
          "complete": 1,
          "nodes": [
            {
              "asi": "applovin.com",
              "hp": 1,
              "rid": "9c1c929c2dd7c09455cdab98072eef78f12f4fcf",
              "sid": "PUBLISHER_ID_PLACEHOLDER_2"
            }
          ],
          "ver": "1.0"
        }
      }
    },
    "tmax": 1000,
    "user": {
      "ext": {
        "gdpr": 0
      },
      "id": "00000000-0000-0000-0000-000000000004"
    }
  }"""

    /**
     * This body differs from the interstitial one in several places. rwdd is 1. The banner has ext
     * bannertype and the video has ext videotype, both set to rewarded. maxduration drops to 30,
     * protocols narrow to 2, 3 and 7, and the video battr list adds 16. Its installed_sdk version
     * is major 11, minor 5, micro 3, which matches displaymanagerver 11.5.3; an edit to one should
     * keep the other equal. session_depth is 0 + 2 + 17 + 0 + 0 = 19, and session_duration is 0.
     * The top-level id is again repeated as the schain rid.
     */
    private val rewardedBidRequest = """{
    "app": {
      "bundle": "com.example.worddemo",
      "cat": [
        "IAB9-30"
      ],
      "content": {},
      "ext": {
        "orientation_lock": "portrait"
      },
      "id": "APP_ID_PLACEHOLDER_3",
      "name": "Word Demo",
      "publisher": {
        "ext": {
          "installed_sdk": {
            "id": "APPLOVIN_EXCHANGE",
            "sdk_version": {
              "major": 11,
              "micro": 3,
              "minor": 5
            }
          }
        },
        "id": "PUBLISHER_ID_PLACEHOLDER_3",
        "name": "Example Publisher Three"
      },
      "storeurl": "https://play.google.com/store/apps/details?id=com.example.worddemo",
      "ver": "3.8.7"
    },
    "at": 1,
    "badv": [
      "zynga.com",
      "wildpandagame.com",
      "wildlifestudios.com",
      "unicostudio.co",
      "productmadness.com",
      "peoplefun.com",
      "bigo.tv",
      "lionstudios.cc",
      "badoo.com",
      "bbumgames.com",
      "dating.com",
      "getcomunix.com",
      "mobilityware.com",
      "in.parimatch.com",
      "dreamloftgames.com",
      "fiogonia.com",
      "playtika.com",
      "bumble.com",
      "fungames-forfree.com",
      "funstage.com",
      "gamecircus.com",
      "igg.com",
      "gopuff.com",
      "bigfishgames.com",
      "huuugegames.com",
      "papayagaming.com",
      "mobeegaming.com",
      "murka.com",
      "https://wakeapp.ru/?_locale=en",
      "https://cyber-z.co.jp/"
    ],
    "bcat": [
      "IAB26-4",
      "IAB26-2",
      "IAB25-6",
      "IAB25-5",
      "IAB25-4",
      "IAB25-3",
      "IAB25-1",
      "IAB25-7",
      "IAB8-18",
      "IAB26-3",
      "IAB26-1",
      "IAB8-5",
      "IAB25-2",
      "IAB11-4"
    ],
    "device": {
      "carrier": "tmobile",
      "connectiontype": 2,
      "devicetype": 4,
      "dnt": 0,
      "ext": {},
      "geo": {
        "city": "San Antonio",
        "country": "USA",
        "dma": "641",
        "ext": {
          "isp": "T-Mobile USA",
          "org": "T-Mobile USA"
        },
        "ipservice": 3,
        "lat": 0.0,
        "lon": 0.0,
        "long": 0.0,
        "metro": "641",
        "region": "tx",
        "type": 2,
        "zip": "00000"
      },
      "h": 1755,
      "hwv": "r9q",
      "ifa": "00000000-0000-0000-0000-000000000005",
      "ip": "203.0.113.3",
      "js": 1,
      "language": "en",
      "lmt": 0,
      "make": "samsung",
      "model": "SM-G990U",
      "os": "Android",
      "osv": "12.0.0",
      "ppi": 360,
      "pxratio": 2.25,
      "ua": "Mozilla/5.0 (Linux; Android 12; SM-G990U Build/SP1A.210812.016; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/107.0.5304.105 Mobile Safari/537.36",
      "w": 810
    },
    "id": "f85b46182602d7772eaaf742b49ec6e9af29aa3d",
    "imp": [
      {
        "banner": {
          "api": [
            3,
            5,
            6,
            7
          ],
          "battr": [
            1,
            2,
            5,
            8,
            9,
            14,
            17
          ],
          "btype": [
            1,
            4
          ],
          "ext": {
            "bannertype": "rewarded"
          },
          "format": [
            {
              "h": 480,
              "w": 320
            }
          ],
          "h": 480,
          "id": "1",
          "pos": 7,
          "w": 320
        },
        "bidfloor": 0.01,
        "bidfloorcur": "USD",
        "displaymanager": "applovin",
        "displaymanagerver": "11.5.3",
        "exp": 14400,
        "ext": {},
        "id": "1",
        "instl": 1,
        "metric": [
          {
            "type": "session_depth_rewarded",
            "value": 0,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_full",
            "value": 2,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_banner",
            "value": 17,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_medium_rectangle",
            "value": 0,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_native",
            "value": 0,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth",
            "value": 19,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_duration",
            "value": 0,
            "vendor": "EXCHANGE"
          }
        ],
        "rwdd": 1,
        "secure": 1,
        "tagid": "AD_UNIT_ID_PLACEHOLDER_3:",
        "video": {
          "api": [
            3,
            5,
            6,
            7
          ],
          "battr": [
            1,
            2,
            5,
            8,
            9,
            14,
            17,
            16
          ],
          "companiontype": [
            1,
            2,
            3
          ],
          "ext": {
            "videotype": "rewarded"
          },
          "h": 480,
          "linearity": 1,
          "maxduration": 30,
          "mimes": [
            "video/mp4",
            "video/3gpp",
            "video/3gpp2",
            "video/x-m4v"
          ],
          "minduration": 5,
          "placement": 5,
          "playbackmethod": [
            1
          ],
          "pos": 7,
          "protocols": [
            2,
            3,
            7
          ],
          "skipafter": 5,
          "skipmin": 0,
          "startdelay": 0,
          "w": 320
        }
      }
    ],
    "regs": {
      "ext": {
        "ccpa": 0,
        "gdpr": 0,
        "us_privacy": "1---"
      }
    },
    "source": {
      "ext": {
        "omidpn": "applovin",
        "omidpv": "1.3.30-Applovin",
        "schain": {
          "complete": 1,
          "nodes": [
            {
              "asi": "applovin.com",
              "hp": 1,
              "rid": "f85b46182602d7772eaaf742b49ec6e9af29aa3d",
              "sid": "PUBLISHER_ID_PLACEHOLDER_3"
            }
          ],
          "ver": "1.0"
        }
      }
    },
    "tmax": 1000,
    "user": {
      "ext": {
        "gdpr": 0
      },
      "id": "00000000-0000-0000-0000-000000000006"
    }
  }"""

    /**
     * Unlike the samples this value is not private, so code outside the object can read it. As a
     * const val it is a compile-time constant that is copied into each place that uses it, so
     * changing it takes effect only when that code is recompiled.
     */
    const val testPlacementIdApiUrl = "https://bidder.example/test"
}
