// Stand-in for the map SDK's MKSuggestionResult: a search result kind this app never asks for, so it is empty.
package com.baidu.mapapi;

public class MKSuggestionResult {
}
